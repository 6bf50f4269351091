package com.evnotor.pdf4java.graphics.text.layout;

import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;

/// A text in one font to lay out as one line or as lines of a width.
public class TextLayout
{
    private final String text;

    private final PDFFont font;

    private final PDFTextDirection direction;

    private TextLayout(String text, PDFFont font, PDFTextDirection direction)
    {
        this.text = text;
        this.font = font;
        this.direction = direction;
    }

    public static TextLayout create(String text, PDFFont font, PDFTextDirection direction)
    {
        return new TextLayout(text, font, direction);
    }

    /// Returns the lines of the text in the width of the options.
    public PDFTextLineCollection layout(PDFStringLayoutOptions options)
    {
        return TextLine.create(text, font, direction).splitLines(options);
    }

    /// Returns the text as one line.
    public TextLine createLine()
    {
        return TextLine.create(text, font, direction);
    }
}
