package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.graphics.PDFPoint;

/// One segment of a path with its points (none for CLOSE_SUBPATH, two corners for RECTANGLE).
public class PDFPathItem
{
    private final PDFPathItemType type;
    private PDFPoint[] points;

    public PDFPathItem(PDFPathItemType type)
    {
        this.type = type;
    }

    /// Copies the item; the points array is copied, the points are shared.
    public PDFPathItem(PDFPathItem item)
    {
        this.type = item.type;
        this.points = item.points != null ? item.points.clone() : null;
    }

    public PDFPathItemType getType()
    {
        return type;
    }

    public PDFPoint[] getPoints()
    {
        return points;
    }

    public void setPoints(PDFPoint[] value)
    {
        points = value;
    }
}
