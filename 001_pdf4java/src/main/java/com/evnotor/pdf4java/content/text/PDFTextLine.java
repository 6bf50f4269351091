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
        // runs further apart than half a space are joined with a space, as in the page text
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < textRuns.size(); i++)
        {
            PDFTextRun run = textRuns.get(i);
            if (i > 0 && Math.abs(run.getCorners()[0].getX() - textRuns.get(i - 1).getCorners()[2].getX()) > run.zInternalMethod17b()
                    && !run.getText().startsWith(" "))
                sb.append(' ');
            sb.append(run.getText());
        }
        text = sb.toString();
        if (textRuns.size() > 0)
        {
            PDFPoint[] first = textRuns.get(0).getCorners();
            PDFPoint[] last = textRuns.get(textRuns.size() - 1).getCorners();
            corners = new PDFPoint[] {first[0], last[1], last[2], first[3]};
        }
    }
}
