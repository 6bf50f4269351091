package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// A CIE L*a*b* colour space [/Lab dict]; L is 0..100, a and b about -128..127.
public class PDFLabColorSpace extends PDFColorSpace
{
    /// Creates a Lab colour space with the default white point (D50) and ranges.
    public PDFLabColorSpace()
    {
        super("/Lab", calibrated("/Lab", new double[] { 0.9642, 1, 0.8249 }, new double[] { -100, 100, -100, 100 }));
    }

    /// Creates the colour space from its COS array.
    public PDFLabColorSpace(PDFCosArray cosLabColorSpace)
    {
        super("/Lab", cosLabColorSpace);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.LAB;
    }

    @Override
    public int getColorComponentCount()
    {
        return 3;
    }

    @Override
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return PDFColorSpaceType.RGB;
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
}
