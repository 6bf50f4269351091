package com.evnotor.pdf4java.graphics.text.layout;

import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// A line produced by splitting text into lines.
public class LayoutLine extends TextLine
{
    private final boolean justifiedEnd;

    /// Creates a line; justifiedEnd marks the last line before a line break, which is not
    /// stretched.
    public LayoutLine(String text, PDFFont font, PDFTextDirection direction, boolean justifiedEnd)
    {
        super(text, font, direction);
        this.justifiedEnd = justifiedEnd;
    }

    public boolean isJustifiedEnd()
    {
        return justifiedEnd;
    }
}
