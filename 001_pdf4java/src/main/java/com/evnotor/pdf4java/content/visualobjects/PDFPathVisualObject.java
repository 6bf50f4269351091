/*
 * Records one path visual object: its path items, the pen and brush it was painted with, its fill
 * mode and whether it set a clipping path. Every property is a plain field with an unchecked
 * getter and setter, so the object is filled in after construction. Until then, the object
 * references are null and the clipping flag is false. getType always reports PATH, so code holding
 * the base type can tell it apart.
 */
package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFPen;

/// A path painted (stroked, filled) or set as clipping path.
public class PDFPathVisualObject extends PDFVisualObject
{
    private PDFPathItemCollection pathItems;
    private PDFPen pen;
    private PDFBrush brush;
    private PDFFillMode fillMode;
    /**
     * False until setIsClippingPath(true); the graphics state's clippingPath field holds objects
     * of this type.
     */
    private boolean isClippingPath;

    public PDFPathVisualObject(PDFContentStreamContainer contentStreamContainer)
    {
        super(contentStreamContainer);
    }

    @Override
    public PDFVisualObjectType getType()
    {
        return PDFVisualObjectType.PATH;
    }

    public PDFPathItemCollection getPathItems()
    {
        return pathItems;
    }

    public void setPathItems(PDFPathItemCollection value)
    {
        pathItems = value;
    }

    /// The pen of a stroked path, or null.
    public PDFPen getPen()
    {
        return pen;
    }

    public void setPen(PDFPen value)
    {
        pen = value;
    }

    /// The brush of a filled path, or null.
    public PDFBrush getBrush()
    {
        return brush;
    }

    public void setBrush(PDFBrush value)
    {
        brush = value;
    }

    public PDFFillMode getFillMode()
    {
        return fillMode;
    }

    public void setFillMode(PDFFillMode value)
    {
        fillMode = value;
    }

    public boolean isClippingPath()
    {
        return isClippingPath;
    }

    public void setIsClippingPath(boolean value)
    {
        isClippingPath = value;
    }
}
