package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// A CalRGB colour space [/CalRGB dict]: RGB with a white point, gamma and matrix.
public class PDFCalRgbColorSpace extends PDFColorSpace
{
    /// Creates a CalRGB colour space with the default white point, gamma and matrix.
    public PDFCalRgbColorSpace()
    {
        super("/CalRGB", calibrated("/CalRGB", new double[] { 0.9505, 1, 1.089 }, null));
    }

    /// Creates the colour space from its COS array.
    public PDFCalRgbColorSpace(PDFCosArray cosCalRgbColorSpace)
    {
        super("/CalRGB", cosCalRgbColorSpace);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.CALRGB;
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
        // the calibration is not applied: the components are taken as device RGB
        System.arraycopy(components, offset, result, resultOffset, 3);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        for (int i = 0; i < 3; i++)
            rgb[rgbOffset + i] = toByte(components[offset + i]);
    }
}
