package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A DeviceN colour space [/DeviceN names alternate tintTransform attributes?]: one component
/// per colorant name, mapped by the tint transform into the alternate colour space.
public class PDFDeviceNColorSpace extends PDFColorSpace
{
    private PDFColorSpace alternateColorSpace;

    /// Creates the DeviceN colour space of the colorants: the tint transform maps one tint
    /// 0..1 per colorant into the alternate colour space.
    public PDFDeviceNColorSpace(String[] colorants, PDFColorSpace alternate, PDFFunction tintTransform)
    {
        super("/DeviceN", tinted("/DeviceN", new PDFCosArray(), alternate, tintTransform));
        for (String colorant : colorants)
            ((PDFCosArray)cosColorSpace).getAsCosArray(1, null).add(new PDFCosName("/" + colorant));
        alternateColorSpace = alternate;
    }

    /// Creates the colour space from its COS array.
    public PDFDeviceNColorSpace(PDFCosArray cosDeviceNColorSpace, int depth)
    {
        super("/DeviceN", cosDeviceNColorSpace);
        alternateColorSpace = createFromCosColorSpace(cosDeviceNColorSpace.get(2), depth + 1);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.DEVICEN;
    }

    /// The number of colorant names.
    @Override
    public int getColorComponentCount()
    {
        PDFCosArray names = ((PDFCosArray)cosColorSpace).getAsCosArray(1, null);
        return names != null ? names.length() : 0;
    }

    @Override
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return alternateColorSpace.getCompatibleDeviceColorSpaceType();
    }

    @Override
    public void convertToCompatibleDeviceColor(double[] components, int offset, double[] result, int resultOffset)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Prepares the tint transform for converting many image samples.
    public void prepareForImageColorConversion()
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Converts one image sample of nComponents bytes into three RGB bytes.
    public void convertImageSamplesToRgb(byte[] samples, int offset, int nComponents, byte[] rgb, int rgbOffset)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
