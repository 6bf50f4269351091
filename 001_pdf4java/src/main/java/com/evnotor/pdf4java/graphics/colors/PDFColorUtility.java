package com.evnotor.pdf4java.graphics.colors;

/// Conversions between the device colour spaces; components are 0..1.
public class PDFColorUtility
{
    private PDFColorUtility()
    {
    }

    /// Converts cmyk[offset..offset+3] into rgb[0..2] (r = (1 - c)(1 - k) ...).
    public static void convertCmykToRgb(double[] cmyk, int offset, double[] rgb)
    {
        double k = cmyk[offset + 3];
        rgb[0] = (1 - cmyk[offset]) * (1 - k);
        rgb[1] = (1 - cmyk[offset + 1]) * (1 - k);
        rgb[2] = (1 - cmyk[offset + 2]) * (1 - k);
    }

    /// Converts an RGB colour into cmyk[0..3], with full black generation.
    public static void convertRgbToCmyk(double r, double g, double b, double[] cmyk)
    {
        double k = 1 - Math.max(r, Math.max(g, b));
        if (k >= 1)
        {
            cmyk[0] = 0;
            cmyk[1] = 0;
            cmyk[2] = 0;
            cmyk[3] = 1;
            return;
        }
        cmyk[0] = (1 - r - k) / (1 - k);
        cmyk[1] = (1 - g - k) / (1 - k);
        cmyk[2] = (1 - b - k) / (1 - k);
        cmyk[3] = k;
    }
}
