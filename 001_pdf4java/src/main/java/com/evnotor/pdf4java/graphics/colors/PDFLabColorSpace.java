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
        // L*a*b* to XYZ relative to the white point, scaled to D65's white, then to sRGB
        double fy = (components[offset] + 16) / 116;
        double[] f = { fy + components[offset + 1] / 500, fy, fy - components[offset + 2] / 200 };
        double[] d65 = { 0.9505, 1, 1.089 };
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++)
            xyz[i] = (f[i] >= 6.0 / 29 ? f[i] * f[i] * f[i] : 108.0 / 841 * (f[i] - 4.0 / 29)) * d65[i];
        double[][] m = { { 3.2406, -1.5372, -0.4986 }, { -0.9689, 1.8758, 0.0415 }, { 0.0557, -0.2040, 1.0570 } };
        for (int i = 0; i < 3; i++)
        {
            double c = m[i][0] * xyz[0] + m[i][1] * xyz[1] + m[i][2] * xyz[2];
            c = Math.max(0, Math.min(1, c));
            result[resultOffset + i] = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        }
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        double[] result = new double[3];
        convertToCompatibleDeviceColor(components, offset, result, 0);
        for (int i = 0; i < 3; i++)
            rgb[rgbOffset + i] = toByte(result[i]);
    }
}
