package com.evnotor.pdf4java.graphics.colors;

/// A DeviceRGB colour.
public class PDFRgbColor extends PDFColor
{
    public static final PDFRgbColor BLACK = new PDFRgbColor(0, 0, 0);
    public static final PDFRgbColor WHITE = new PDFRgbColor(255, 255, 255);

    /// Creates a colour from components 0..255.
    public PDFRgbColor(int r, int g, int b)
    {
        this(r / 255.0, g / 255.0, b / 255.0);
    }

    /// Creates a colour from components 0..1.
    PDFRgbColor(double r, double g, double b)
    {
        super(new PDFRgbColorSpace(), new double[] { r, g, b });
    }

    @Override
    public PDFRgbColor toRgbColor()
    {
        return this;
    }

    /// Gets the colour as "#RRGGBB".
    public String toHex()
    {
        return String.format("#%02X%02X%02X", toInt(components[0]), toInt(components[1]), toInt(components[2]));
    }

    /// Parses "#RRGGBB" (the '#' is optional).
    public static PDFRgbColor fromHex(String hex)
    {
        String s = hex.startsWith("#") ? hex.substring(1) : hex;
        int value = Integer.parseInt(s, 16);
        return new PDFRgbColor((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
    }

    /// Gets a colour moved towards white by the factor (0 = same colour, 1 = white).
    public PDFRgbColor makeLighterColor(double factor)
    {
        return new PDFRgbColor(components[0] + (1 - components[0]) * factor,
            components[1] + (1 - components[1]) * factor, components[2] + (1 - components[2]) * factor);
    }

    private static int toInt(double value)
    {
        return (int)(Math.max(0, Math.min(1, value)) * 255 + 0.5);
    }
}
