package com.evnotor.pdf4java.content.text;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;

import java.util.ArrayList;

/// A string shown by one text operator, with its glyphs and position.
public class PDFTextRun
{
    private final PDFContentStreamContainer contentStreamContainer;
    private String text;
    private PDFTextGlyphCollection glyphs;
    private PDFPoint[] corners;
    private PDFPoint[] typographicCorners;
    private double fontSize;
    private String postScriptFontName;
    private PDFCosDictionary fontDictionary;
    private int markedContentIdentifier = -1;
    private boolean isVertical;
    private PDFFontMetrics fontMetrics;
    private double transformedFontSize;
    private double spaceWidth;

    /// Creates a run of the given container (page or form XObject, may be null).
    public PDFTextRun(PDFContentStreamContainer contentStreamContainer)
    {
        this.contentStreamContainer = contentStreamContainer;
        glyphs = new PDFTextGlyphCollection(new ArrayList<>());
        corners = new PDFPoint[] {new PDFPoint(), new PDFPoint(), new PDFPoint(), new PDFPoint()};
        typographicCorners = new PDFPoint[] {new PDFPoint(), new PDFPoint(), new PDFPoint(), new PDFPoint()};
    }

    public String getText()
    {
        return text;
    }

    public void setText(String value)
    {
        text = value;
    }

    public PDFTextGlyphCollection getGlyphs()
    {
        return glyphs;
    }

    public void setGlyphs(PDFTextGlyphCollection value)
    {
        glyphs = value;
    }

    public PDFTextGlyph getGlyph(int index)
    {
        return glyphs.get(index);
    }

    /// The corners of the run: bottom-left, bottom-right, top-right, top-left.
    public PDFPoint[] getCorners()
    {
        return corners;
    }

    public void setCorners(PDFPoint[] value)
    {
        corners = value;
    }

    /// The corners of the run from descent to ascent.
    public PDFPoint[] getTypographicCorners()
    {
        return typographicCorners;
    }

    public void setTypographicCorners(PDFPoint[] value)
    {
        typographicCorners = value;
    }

    public double getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(double value)
    {
        fontSize = value;
    }

    public String getPostScriptFontName()
    {
        return postScriptFontName;
    }

    public void setPostScriptFontName(String value)
    {
        postScriptFontName = value;
    }

    public void setFontDictionary(PDFCosDictionary value)
    {
        fontDictionary = value;
    }

    /// The marked content identifier of the run, -1 when none.
    public int getMarkedContentIdentifier()
    {
        return markedContentIdentifier;
    }

    public void setMarkedContentIdentifier(int value)
    {
        markedContentIdentifier = value;
    }

    public boolean isVertical()
    {
        return isVertical;
    }

    public void setIsVertical(boolean value)
    {
        isVertical = value;
    }

    public void setFontMetrics(PDFFontMetrics value)
    {
        fontMetrics = value;
    }

    /// The font size scaled by the vertical scale of the text space on the page.
    public double getTransformedFontSize()
    {
        return transformedFontSize;
    }

    /// Sets the transformed font size and the width of a space in glyph units.
    public void setSpaceMetrics(double transformedFontSize, double spaceWidth)
    {
        this.transformedFontSize = transformedFontSize;
        this.spaceWidth = spaceWidth;
    }

    /// Same as setSpaceMetrics.
    public void initializeLayout(double transformedFontSize, double spaceWidth)
    {
        setSpaceMetrics(transformedFontSize, spaceWidth);
    }

    /// Sets the run corners from its glyphs: 0 and 3 of the first glyph, 1 and 2 of the last.
    public void zInternalMethod17()
    {
        if (glyphs.isEmpty())
            return;
        PDFTextGlyph first = glyphs.get(0);
        PDFTextGlyph last = glyphs.get(glyphs.size() - 1);
        corners = new PDFPoint[] {copy(first.getGlyphCorners()[0]), copy(last.getGlyphCorners()[1]),
                copy(last.getGlyphCorners()[2]), copy(first.getGlyphCorners()[3])};
        typographicCorners = new PDFPoint[] {copy(first.getTypographicGlyphCorners()[0]), copy(last.getTypographicGlyphCorners()[1]),
                copy(last.getTypographicGlyphCorners()[2]), copy(first.getTypographicGlyphCorners()[3])};
    }

    /// The horizontal gap between two runs above which a word space is assumed.
    public double zInternalMethod17b()
    {
        // half the width of a space on the page
        return spaceWidth * transformedFontSize / 2000;
    }

    /// A run made of count glyphs of this run starting at start, with the same font data.
    public PDFTextRun zInternalMethod16(int start, int count)
    {
        PDFTextRun run = new PDFTextRun(contentStreamContainer);
        ArrayList<PDFTextGlyph> subGlyphs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + count; i++)
        {
            subGlyphs.add(glyphs.get(i));
            sb.append(glyphs.get(i).getText());
        }
        run.setGlyphs(new PDFTextGlyphCollection(subGlyphs));
        run.setText(sb.toString());
        run.setFontSize(fontSize);
        run.setPostScriptFontName(postScriptFontName);
        run.setFontDictionary(fontDictionary);
        run.setMarkedContentIdentifier(markedContentIdentifier);
        run.setIsVertical(isVertical);
        run.setFontMetrics(fontMetrics);
        run.setSpaceMetrics(transformedFontSize, spaceWidth);
        run.zInternalMethod17();
        return run;
    }

    private static PDFPoint copy(PDFPoint p)
    {
        return new PDFPoint(p.getX(), p.getY());
    }
}
