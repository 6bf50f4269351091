package com.evnotor.pdf4java.render.font;

/// A glyph of a text run: its glyph index, its origin in user space and its outline.
public class TextGlyph
{
    private int glyphIndex;
    private double x;
    private double y;
    private Glyph glyph;

    public int getGlyphIndex()
    {
        return glyphIndex;
    }

    public void setGlyphIndex(int value)
    {
        glyphIndex = value;
    }

    /// The character code; for Type 3 fonts (the only ones asked) it is the glyph index.
    public int getCharCode()
    {
        return glyphIndex;
    }

    public double getX()
    {
        return x;
    }

    public void setX(double value)
    {
        x = value;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double value)
    {
        y = value;
    }

    public void setGlyph(Glyph value)
    {
        glyph = value;
    }

    /// The outline, or null for a glyph drawn without one (Type 3, spaces).
    public Glyph getOutline()
    {
        return glyph;
    }
}
