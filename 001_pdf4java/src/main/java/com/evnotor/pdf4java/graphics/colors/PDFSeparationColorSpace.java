package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A Separation colour space [/Separation name alternate tintTransform]: one tint component
/// that the tint transform maps into the alternate colour space.
public class PDFSeparationColorSpace extends PDFColorSpace
{
    private PDFColorSpace alternateColorSpace;
    private final TintTransform tintTransform;

    /// Creates the Separation colour space of a colorant: the tint transform maps a tint 0..1
    /// into the alternate colour space.
    public PDFSeparationColorSpace(String colorant, PDFColorSpace alternate, PDFFunction tintTransform)
    {
        super("/Separation", tinted("/Separation", new PDFCosName("/" + colorant), alternate, tintTransform));
        alternateColorSpace = alternate;
        this.tintTransform = new TintTransform(tintTransform.getCosFunction());
    }

    /// Creates the colour space from its COS array.
    public PDFSeparationColorSpace(PDFCosArray cosSeparationColorSpace, int depth)
    {
        super("/Separation", cosSeparationColorSpace);
        alternateColorSpace = createFromCosColorSpace(cosSeparationColorSpace.get(2), depth + 1);
        tintTransform = new TintTransform(cosSeparationColorSpace.get(3));
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.SEPARATION;
    }

    @Override
    public int getColorComponentCount()
    {
        return 1;
    }

    @Override
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return alternateColorSpace.getCompatibleDeviceColorSpaceType();
    }

    @Override
    public void convertToCompatibleDeviceColor(double[] components, int offset, double[] result, int resultOffset)
    {
        alternateColorSpace.convertToCompatibleDeviceColor(tintTransform.calculate(new double[] { components[offset] }), 0, result, resultOffset);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        alternateColorSpace.convertToRgb(tintTransform.calculate(new double[] { components[offset] }), 0, rgb, rgbOffset);
    }
}
