package com.evnotor.pdf4java.graphics.colors;

/// A colour: its colour space and its components (0..1 for device spaces).
public class PDFColor
{
    protected PDFColorSpace colorSpace;
    protected double[] components;

    protected PDFColor(PDFColorSpace colorSpace, double[] components)
    {
        this.colorSpace = colorSpace;
        this.components = components;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }

    /// Gets the colour components.
    public double[] getColorComponents()
    {
        return components;
    }

    /// Copies the colour components into the buffer and returns their count.
    public int getColorComponents(double[] buffer, int offset)
    {
        System.arraycopy(components, 0, buffer, offset, components.length);
        return components.length;
    }

    /// Converts the colour to RGB through its colour space.
    public PDFRgbColor toRgbColor()
    {
        byte[] rgb = new byte[3];
        colorSpace.convertToRgb(components, 0, rgb, 0);
        return new PDFRgbColor(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
    }
}
