package com.evnotor.pdf4java.graphics.formattedcontent;

import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Base class of the blocks of a formatted paragraph.
public abstract class PDFFormattedBlock
{
    /// The action of a link over the block, or null.
    protected PDFAction action;

    private PDFStructureElement structureElement;

    /// Returns the action run when the block is clicked, or null.
    public PDFAction getAction()
    {
        return action;
    }

    public void setAction(PDFAction value)
    {
        action = value;
    }

    /// Returns the structure element the block is tagged with, or null.
    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement value)
    {
        structureElement = value;
    }

    /// Indicates if the block is the bullet of a list item.
    public boolean isBullet()
    {
        return false;
    }

    /// Returns the line height of the block.
    public abstract double getHeight();

    /// Returns the height of the block above the baseline.
    public abstract double getAbsoluteHeight();

    /// Returns the natural width of the block.
    public abstract double getWidth();

    /// Returns the width of the block in a justified line.
    public abstract double getFlexibleWidth();

    public abstract void setFlexibleWidth(double value);

    /// Indicates if the block can stretch in a justified line.
    public abstract boolean getHasFlexibleWidth();

    /// Indicates if the block has the format of another block, so that the two can merge.
    public abstract boolean isFormatMatch(PDFFormattedBlock block);

    /// Appends another block of the same format to this one.
    public abstract void mergeBlock(PDFFormattedBlock block);

    /// Writes the block inside an open text object; returns true when the text position was
    /// moved past the block.
    public abstract boolean writeBlock(Stream contentStream, byte[] prevFontKey, byte[] prevColorKey, double textLineWidth);
}
