package com.evnotor.pdf4java.graphics.formattedcontent;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// A paragraph of formatted content: its blocks and its format.
public class PDFFormattedParagraph
{
    private final PDFFormattedBlockCollection blocks = new PDFFormattedBlockCollection();

    private double leftIndentation;

    private double spacingBefore;

    private double spacingAfter;

    private PDFBrush backgroundColor;

    private double backgroundBaselineOffset;

    private PDFLineSpacingMode lineSpacingMode = PDFLineSpacingMode.SINGLE;

    private double lineSpacing = 1.0;

    private PDFStringHorizontalAlign horizontalAlign = PDFStringHorizontalAlign.LEFT;

    private PDFStructureElement structureElement;

    public PDFFormattedParagraph()
    {
    }

    public PDFFormattedBlockCollection getBlocks()
    {
        return blocks;
    }

    /// Returns the indentation of the lines from the left.
    public double getLeftIndentation()
    {
        return leftIndentation;
    }

    public void setLeftIndentation(double value)
    {
        leftIndentation = value;
    }

    /// Returns the space above the paragraph.
    public double getSpacingBefore()
    {
        return spacingBefore;
    }

    public void setSpacingBefore(double value)
    {
        spacingBefore = value;
    }

    /// Returns the space below the paragraph.
    public double getSpacingAfter()
    {
        return spacingAfter;
    }

    public void setSpacingAfter(double value)
    {
        spacingAfter = value;
    }

    /// Returns the brush the paragraph's background is filled with, or null.
    public PDFBrush getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(PDFBrush value)
    {
        backgroundColor = value;
    }

    /// Returns how far the background reaches below the baseline of the last line.
    public double getBackgroundBaselineOffset()
    {
        return backgroundBaselineOffset;
    }

    public void setBackgroundBaselineOffset(double value)
    {
        backgroundBaselineOffset = value;
    }

    public PDFLineSpacingMode getLineSpacingMode()
    {
        return lineSpacingMode;
    }

    public void setLineSpacingMode(PDFLineSpacingMode value)
    {
        lineSpacingMode = value;
    }

    /// Returns the line spacing: points for EXACT, a factor for MULTIPLE.
    public double getLineSpacing()
    {
        return lineSpacing;
    }

    public void setLineSpacing(double value)
    {
        lineSpacing = value;
    }

    public PDFStringHorizontalAlign getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public void setHorizontalAlign(PDFStringHorizontalAlign value)
    {
        horizontalAlign = value;
    }

    /// Returns the structure element the paragraph is tagged with, or null.
    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }

    /// Returns the text of the blocks.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (PDFFormattedBlock block : blocks)
        {
            sb.append(block.toString());
        }
        return sb.toString();
    }
}
