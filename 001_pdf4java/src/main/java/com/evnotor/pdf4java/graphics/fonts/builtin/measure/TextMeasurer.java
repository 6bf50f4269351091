package com.evnotor.pdf4java.graphics.fonts.builtin.measure;

/// Measures text in a built-in font and writes it as content stream text.
public interface TextMeasurer
{
    /// Returns the width of the text at the font size, in points.
    double measureWidth(String text, double fontSize);

    /// Returns the content stream operators that show the text with the font resource fontName
    /// at the font size.
    String buildTextContent(String text, double fontSize, String fontName);

    /// Returns the height of the font in font units (2048 per em).
    int getHeightInFontUnits();
}
