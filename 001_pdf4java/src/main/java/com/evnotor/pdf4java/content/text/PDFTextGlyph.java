package com.evnotor.pdf4java.content.text;

import com.evnotor.pdf4java.graphics.PDFPoint;

/// One glyph of extracted text with its character code and position.
public class PDFTextGlyph
{
    private String text;
    private int code;
    private int codeByteCount;
    private boolean fake;
    private PDFPoint[] glyphCorners;
    private final PDFPoint[] typographicGlyphCorners;

    public PDFTextGlyph()
    {
        glyphCorners = new PDFPoint[] {new PDFPoint(), new PDFPoint(), new PDFPoint(), new PDFPoint()};
        typographicGlyphCorners = new PDFPoint[] {new PDFPoint(), new PDFPoint(), new PDFPoint(), new PDFPoint()};
    }

    /// The Unicode text of the glyph (may be more than one character).
    public String getText()
    {
        return text;
    }

    public void setText(String value)
    {
        text = value;
    }

    /// The character code in the font encoding.
    public int getCode()
    {
        return code;
    }

    public void setCode(int value)
    {
        code = value;
    }

    /// The number of bytes of the character code.
    public int getCodeByteCount()
    {
        return codeByteCount;
    }

    public void setCodeByteCount(int value)
    {
        codeByteCount = value;
    }

    /// True for a space inserted by the extractor that is not in the content stream.
    public boolean isFake()
    {
        return fake;
    }

    public void setFake(boolean value)
    {
        fake = value;
    }

    /// The corners of the glyph box: bottom-left, bottom-right, top-right, top-left.
    public PDFPoint[] getGlyphCorners()
    {
        return glyphCorners;
    }

    public void setGlyphCorners(PDFPoint[] value)
    {
        glyphCorners = value;
    }

    /// The corners of the glyph box from descent to ascent.
    public PDFPoint[] getTypographicGlyphCorners()
    {
        return typographicGlyphCorners;
    }

    /// The advance of the glyph on the page: the distance from corner 0 to corner 1.
    public double getWidth()
    {
        double dx = glyphCorners[1].getX() - glyphCorners[0].getX();
        double dy = glyphCorners[1].getY() - glyphCorners[0].getY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
