package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.fonts.PDFFont;

/// How a string looks: its font, and the pen that strokes and the brush that fills the glyphs
/// (either may be null).
public class PDFStringAppearanceOptions
{
    private PDFFont font;
    private PDFPen pen;
    private PDFBrush brush;

    public PDFStringAppearanceOptions(PDFFont font, PDFPen pen, PDFBrush brush)
    {
        this.font = font;
        this.pen = pen;
        this.brush = brush;
    }

    public PDFFont getFont()
    {
        return font;
    }

    public void setFont(PDFFont value)
    {
        font = value;
    }

    public PDFPen getPen()
    {
        return pen;
    }

    public void setPen(PDFPen value)
    {
        pen = value;
    }

    public PDFBrush getBrush()
    {
        return brush;
    }

    public void setBrush(PDFBrush value)
    {
        brush = value;
    }
}
