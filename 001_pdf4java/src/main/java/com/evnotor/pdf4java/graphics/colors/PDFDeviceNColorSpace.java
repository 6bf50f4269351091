package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A DeviceN colour space [/DeviceN names alternate tintTransform attributes?]: one component
/// per colorant name, mapped by the tint transform into the alternate colour space.
public class PDFDeviceNColorSpace extends PDFColorSpace
{
    private PDFColorSpace alternateColorSpace;
    private final TintTransform tintTransform;
    private java.util.HashMap<Long, Integer> sampleCache;

    /// Creates the DeviceN colour space of the colorants: the tint transform maps one tint
    /// 0..1 per colorant into the alternate colour space.
    public PDFDeviceNColorSpace(String[] colorants, PDFColorSpace alternate, PDFFunction tintTransform)
    {
        super("/DeviceN", tinted("/DeviceN", new PDFCosArray(), alternate, tintTransform));
        for (String colorant : colorants)
            ((PDFCosArray)cosColorSpace).getAsCosArray(1, null).add(new PDFCosName("/" + colorant));
        alternateColorSpace = alternate;
        this.tintTransform = new TintTransform(tintTransform.getCosFunction());
    }

    /// Creates the colour space from its COS array.
    public PDFDeviceNColorSpace(PDFCosArray cosDeviceNColorSpace, int depth)
    {
        super("/DeviceN", cosDeviceNColorSpace);
        alternateColorSpace = createFromCosColorSpace(cosDeviceNColorSpace.get(2), depth + 1);
        tintTransform = new TintTransform(cosDeviceNColorSpace.get(3));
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
        alternateColorSpace.convertToCompatibleDeviceColor(tint(components, offset), 0, result, resultOffset);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        alternateColorSpace.convertToRgb(tint(components, offset), 0, rgb, rgbOffset);
    }

    private double[] tint(double[] components, int offset)
    {
        return tintTransform.calculate(java.util.Arrays.copyOfRange(components, offset, offset + getColorComponentCount()));
    }

    /// Prepares the tint transform for converting many image samples: the colours of the
    /// samples met are remembered.
    public void prepareForImageColorConversion()
    {
        sampleCache = new java.util.HashMap<Long, Integer>();
    }

    /// Converts one image sample of nComponents bytes into three RGB bytes.
    public void convertImageSamplesToRgb(byte[] samples, int offset, int nComponents, byte[] rgb, int rgbOffset)
    {
        long key = 0;
        for (int i = 0; i < nComponents && i < 8; i++)
            key = (key << 8) | (samples[offset + i] & 0xFF);
        Integer cached = sampleCache != null && nComponents <= 8 ? sampleCache.get(key) : null;
        if (cached == null)
        {
            double[] components = new double[nComponents];
            for (int i = 0; i < nComponents; i++)
                components[i] = (samples[offset + i] & 0xFF) / 255.0;
            convertToRgb(components, 0, rgb, rgbOffset);
            cached = ((rgb[rgbOffset] & 0xFF) << 16) | ((rgb[rgbOffset + 1] & 0xFF) << 8) | (rgb[rgbOffset + 2] & 0xFF);
            if (sampleCache != null && nComponents <= 8)
                sampleCache.put(key, cached);
        }
        rgb[rgbOffset] = (byte) (cached >> 16);
        rgb[rgbOffset + 1] = (byte) (cached >> 8);
        rgb[rgbOffset + 2] = (byte) (int) cached;
    }
}
