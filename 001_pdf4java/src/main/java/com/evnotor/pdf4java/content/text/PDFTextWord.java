package com.evnotor.pdf4java.content.text;

import com.evnotor.pdf4java.graphics.PDFPoint;

/// A word of extracted text.
public class PDFTextWord
{
    private final String text;
    private PDFTextRunCollection textRuns;

    public PDFTextWord(String text)
    {
        this.text = text;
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

    /// The corners of the word: 0 and 3 of its first run, 1 and 2 of its last run.
    public PDFPoint[] getWordCorners()
    {
        PDFPoint[] first = textRuns.get(0).getCorners();
        PDFPoint[] last = textRuns.get(textRuns.size() - 1).getCorners();
        return new PDFPoint[] {first[0], last[1], last[2], first[3]};
    }
}
