package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.colors.PDFColor;

/// The settings used to fill areas.
public class PDFBrush
{
    private PDFColor color;

    /// Creates a brush that fills with the given colour.
    public PDFBrush(PDFColor color)
    {
        this.color = color;
    }

    public PDFColor getColor()
    {
        return color;
    }

    public void setColor(PDFColor value)
    {
        color = value;
    }
}
