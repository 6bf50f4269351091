package com.evnotor.pdf4java.graphics.formattedcontent;

import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLineCollection;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;

/// Rich text: paragraphs of blocks with their own fonts, colours and links, laid out in lines
/// and drawn with PDFCanvas.drawFormattedContent.
public class PDFFormattedContent
{
    private final ArrayList<PDFFormattedParagraph> paragraphs = new ArrayList<PDFFormattedParagraph>();

    private PDFStructureElement structureElement;

    /// The width of the last layout.
    private double currentWrapWidth;

    public PDFFormattedContent()
    {
    }

    public ArrayList<PDFFormattedParagraph> getParagraphs()
    {
        return paragraphs;
    }

    /// Returns the structure element the content is tagged with, or null.
    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }

    /// Returns the width the content was last laid out in.
    public double getCurrentWrapWidth()
    {
        return currentWrapWidth;
    }

    /// Lays the paragraphs out in lines of the width (0 = no wrapping).
    public FormattedLineCollection layoutLines(double width)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Returns how many of the laid-out lines fit the height (0 = all).
    public int getLinesToDraw(double height)
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Returns the width of the widest laid-out line.
    public double getWidth()
    {
        throw new UnsupportedOperationException("gap: text");
    }

    /// Returns the text of the paragraphs, one line each.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++)
        {
            if (i > 0)
            {
                sb.append('\n');
            }
            sb.append(paragraphs.get(i).toString());
        }
        return sb.toString();
    }
}
