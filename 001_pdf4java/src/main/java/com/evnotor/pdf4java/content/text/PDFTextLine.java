package com.evnotor.pdf4java.content.text;

import com.evnotor.pdf4java.graphics.PDFPoint;

/// A line of extracted text made of text runs.
public class PDFTextLine
{
    private PDFTextRunCollection textRuns;
    private String text;
    private PDFPoint[] corners;

    public PDFTextLine()
    {
    }

    public String getText()
    {
        return text;
    }

    public PDFTextRunCollection getTextRuns()
    {
        return textRuns;
    }

    public void setTextRuns(PDFTextRunCollection value)
    {
        textRuns = value;
    }

    /// The corners of the line: bottom-left, bottom-right, top-right, top-left.
    public PDFPoint[] getCorners()
    {
        return corners;
    }

    /// Builds the line text and corners from its runs.
    public void zInternalMethod15()
    {
        throw new UnsupportedOperationException("gap: extraction");
    }
}
