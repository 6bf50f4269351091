package com.evnotor.pdf4java.graphics.text.layout;

import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;
import com.evnotor.pdf4java.graphics.text.bidi.BidiText;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.ArrayList;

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
        return new TextLine(text, font, direction);
    }

    /// Returns the text in display order: lines with right-to-left characters go through the
    /// bidi algorithm (BidiText).
    protected String getVisualText()
    {
        return BidiText.toVisual(text, direction);
    }

    /// Returns the width of the line at the font size.
    public double getWidth()
    {
        return measure(null, true);
    }

    /// Returns the width of the line, with the glyphs at the positions xs when given.
    public double measure(double[] xs, boolean includeCharacterSpacing)
    {
        if (xs != null && xs.length > 0 && !text.isEmpty())
        {
            int last = Math.min(xs.length, text.length()) - 1;
            return xs[last] - xs[0] + font.measureString(text.substring(last, last + 1));
        }
        double width = font.measureString(text);
        if (!includeCharacterSpacing)
        {
            width -= font.getCharacterSpacing() * text.length() * font.getHorizontalScaling() / 100;
        }
        return width;
    }

    /// Indicates if the line has spaces to stretch for justification.
    public boolean canJustify()
    {
        return text.trim().indexOf(' ') >= 0;
    }

    /// Splits the text into lines that fit the width of the layout options: at spaces, at line
    /// breaks, and inside words wider than the width only when the options force it.
    public PDFTextLineCollection splitLines(PDFStringLayoutOptions options)
    {
        ArrayList<TextLine> lines = new ArrayList<TextLine>();
        for (String paragraph : text.replace("\r", "").split("\n", -1))
        {
            String line = "";
            for (String word : paragraph.split("(?<= )"))
            {
                String candidate = line + word;
                if (!line.isEmpty() && font.measureString(Utils.stringStripTrailing(candidate)) > options.getWidth())
                {
                    lines.add(new LayoutLine(Utils.stringStripTrailing(line), font, direction, false));
                    candidate = word;
                }
                while (options.getForceLongWordsWrap() && candidate.length() > 1
                        && font.measureString(Utils.stringStripTrailing(candidate)) > options.getWidth())
                {
                    int fit = 1;
                    while (font.measureString(candidate.substring(0, fit + 1)) <= options.getWidth())
                    {
                        fit++;
                    }
                    lines.add(new LayoutLine(candidate.substring(0, fit), font, direction, false));
                    candidate = candidate.substring(fit);
                }
                line = candidate;
            }
            lines.add(new LayoutLine(Utils.stringStripTrailing(line), font, direction, true));
        }
        return new PDFTextLineCollection(lines);
    }

    /// Writes the line as a whole text object (BT, Tm, Tr, Tc, Tz, Tf, TJ, ET) at x, y rotated
    /// by rotation degrees, with the glyphs at the positions xs when given.
    public void write(Stream stream, byte[] workBuffer, byte[] workBuffer2, String fontResourceName, PDFTextRenderingMode renderingMode, double x, double[] xs, double y, double rotation)
    {
        ContentStreamOperators.showText(stream, font.convertString(font.getEncoding(), getVisualText(), xs, font.getIsKerningAvailable()),
                fontResourceName, font.getSize(), renderingMode.getValue(), font.getCharacterSpacing(), font.getHorizontalScaling(), x, y, rotation);
    }

    /// Writes the TJ of the line inside an open text object; a characterSpaceExtra above 0 is
    /// the width the line is justified to.
    public void write(Stream stream, byte[] workBuffer, byte[] workBuffer2, double characterSpaceExtra)
    {
        ContentStreamOperators.writeTextArray(stream, characterSpaceExtra > 0
                ? font.convertStringJustified(getVisualText(), characterSpaceExtra, font.getIsKerningAvailable())
                : font.convertString(getVisualText(), font.getIsKerningAvailable()));
    }
}
