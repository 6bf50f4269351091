package com.evnotor.pdf4java.graphics;

/// A rectangle in display coordinates: origin at the top left, y grows downwards.
public class PDFDisplayRectangle
{
    private double left;
    private double top;
    private double width;
    private double height;

    /// Creates an empty rectangle at (0, 0).
    public PDFDisplayRectangle()
    {
    }

    /// Creates a rectangle from its top-left corner and its size.
    public PDFDisplayRectangle(double left, double top, double width, double height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /// Creates a copy of the given rectangle.
    public PDFDisplayRectangle(PDFDisplayRectangle rectangle)
    {
        this(rectangle.left, rectangle.top, rectangle.width, rectangle.height);
    }

    public double getLeft()
    {
        return left;
    }

    public void setLeft(double value)
    {
        left = value;
    }

    public double getTop()
    {
        return top;
    }

    public void setTop(double value)
    {
        top = value;
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double value)
    {
        width = value;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double value)
    {
        height = value;
    }

    /// True when the point lies inside the rectangle or on its border.
    public boolean isPointInRectangle(PDFPoint point)
    {
        return point.getX() >= left && point.getX() <= left + width && point.getY() >= top && point.getY() <= top + height;
    }
}
