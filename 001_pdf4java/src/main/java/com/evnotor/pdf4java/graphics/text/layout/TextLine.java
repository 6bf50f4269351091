package com.evnotor.pdf4java.graphics.text.layout;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;

/// A line of text in one font, in display order, that can be measured, split into lines and
/// written to a content stream.
public class TextLine
{
    /// The text in logical order.
    protected final String text;

    protected final PDFFont font;

    protected final PDFTextDirection direction;

    protected TextLine(String text, PDFFont font, PDFTextDirection direction)
    {
        this.text = text;
        this.font = font;
        this.direction = direction;
    }

    /// Creates the line of a text: bidi reordering and shaping for the font.
    public static TextLine create(String text, PDFFont font, PDFTextDirection direction)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Returns the width of the line at the font size.
    public double getWidth()
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Returns the width of the line, with the glyphs at the positions xs when given.
    public double measure(double[] xs, boolean includeCharacterSpacing)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Indicates if the line has spaces to stretch for justification.
    public boolean canJustify()
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Splits the text into lines that fit the width of the layout options.
    public PDFTextLineCollection splitLines(PDFStringLayoutOptions options)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Writes the line as a whole text object (BT, Tm, Tr, Tc, Tz, Tf, TJ, ET) at x, y rotated
    /// by rotation degrees, with the glyphs at the positions xs when given.
    public void write(Stream stream, byte[] workBuffer, byte[] workBuffer2, String fontResourceName, PDFTextRenderingMode renderingMode, double x, double[] xs, double y, double rotation)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Writes the TJ of the line inside an open text object; a characterSpaceExtra above 0 is
    /// the width the line is justified to.
    public void write(Stream stream, byte[] workBuffer, byte[] workBuffer2, double characterSpaceExtra)
    {
        throw new UnsupportedOperationException("gap: text");
    }
}
