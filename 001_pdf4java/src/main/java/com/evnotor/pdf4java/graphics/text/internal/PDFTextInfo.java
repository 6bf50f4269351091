package com.evnotor.pdf4java.graphics.text.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextType;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;

/// A piece of the text of a formatted text block with one direction and kind, shaped for its
/// font.
public class PDFTextInfo
{
    private String text;

    private final PDFFont font;

    private final PDFTextType textType;

    private final PDFTextDirection direction;

    public PDFTextInfo(String text, PDFFont font, PDFTextType textType, PDFTextDirection direction)
    {
        this.text = text;
        this.font = font;
        this.textType = textType;
        this.direction = direction;
    }

    public String getText()
    {
        return text;
    }

    public PDFTextType getTextType()
    {
        return textType;
    }

    public PDFTextDirection getDirection()
    {
        return direction;
    }

    /// Indicates if the piece is a space between words.
    public boolean isWordSpace()
    {
        return textType == PDFTextType.WORD_SPACE;
    }

    /// Returns the width of the piece at the font size.
    public double getWidth(boolean includeSpacing)
    {
        return TextLine.create(text, font, direction).measure(null, includeSpacing);
    }

    /// Removes the given characters from the start of the piece.
    public void trimStart(char[] chars)
    {
        // null trims white space
        int start = 0;
        while (start < text.length() && (chars == null ? Character.isWhitespace(text.charAt(start))
                : new String(chars).indexOf(text.charAt(start)) >= 0))
        {
            start++;
        }
        text = text.substring(start);
    }

    /// Writes the piece inside an open text object; returns true when the text position was
    /// moved past it.
    public boolean write(Stream stream, byte[] workBuffer, byte[] workBuffer2, double lineWidth)
    {
        TextLine.create(text, font, direction).write(stream, workBuffer, workBuffer2, lineWidth);
        return false;
    }
}
