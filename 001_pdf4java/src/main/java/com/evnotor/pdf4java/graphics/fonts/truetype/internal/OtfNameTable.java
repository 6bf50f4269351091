package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The naming table ('name').
public class OtfNameTable extends OtfTable
{
    private String fontName;

    /// The PostScript name of the font.
    public String getFontName()
    {
        return fontName;
    }

    public void setFontName(String value)
    {
        fontName = value;
    }
}
