package com.evnotor.pdf4java.graphics.formattedcontent.layout;

import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedBlockCollection;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedParagraph;

/// A laid-out line of formatted content.
public class FormattedLine
{
    private final PDFFormattedBlockCollection blocks = new PDFFormattedBlockCollection();

    private final PDFFormattedParagraph paragraphFormat;

    private double baseline;

    private double height;

    private double leftOffset;

    private boolean paragraphStart;

    private boolean paragraphEnd;

    private boolean lineBreakEnd;

    /// Creates an empty line of a paragraph.
    public FormattedLine(PDFFormattedParagraph paragraphFormat)
    {
        this.paragraphFormat = paragraphFormat;
    }

    /// Returns the blocks of the line.
    public PDFFormattedBlockCollection getBlocks()
    {
        return blocks;
    }

    /// Returns the paragraph whose format the line has.
    public PDFFormattedParagraph getParagraphFormat()
    {
        return paragraphFormat;
    }

    /// Returns the distance from the top of the line to its baseline.
    public double getBaseline()
    {
        return baseline;
    }

    public void setBaseline(double value)
    {
        baseline = value;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double value)
    {
        height = value;
    }

    /// Returns the x of the first block (indentation and alignment).
    public double getLeftOffset()
    {
        return leftOffset;
    }

    public void setLeftOffset(double value)
    {
        leftOffset = value;
    }

    public boolean isParagraphStart()
    {
        return paragraphStart;
    }

    public void setParagraphStart(boolean value)
    {
        paragraphStart = value;
    }

    public boolean isParagraphEnd()
    {
        return paragraphEnd;
    }

    public void setParagraphEnd(boolean value)
    {
        paragraphEnd = value;
    }

    /// Indicates if the line ends with a line break inside its paragraph.
    public boolean endsWithLineBreak()
    {
        return lineBreakEnd;
    }

    public void setEndsWithLineBreak(boolean value)
    {
        lineBreakEnd = value;
    }
}
