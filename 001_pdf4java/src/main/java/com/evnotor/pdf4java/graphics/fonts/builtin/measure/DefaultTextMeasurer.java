package com.evnotor.pdf4java.graphics.fonts.builtin.measure;

/// The text measurer of the built-in font.
public class DefaultTextMeasurer implements TextMeasurer
{
    @Override
    public double measureWidth(String text, double fontSize)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    @Override
    public String buildTextContent(String text, double fontSize, String fontName)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    @Override
    public int getHeightInFontUnits()
    {
        throw new UnsupportedOperationException("gap: text");
    }
}
