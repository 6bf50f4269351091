package com.evnotor.pdf4java.graphics;

/// A width and a height.
public class PDFSize
{
    private double width;
    private double height;

    /// Creates a size of 0 by 0.
    public PDFSize()
    {
    }

    /// Creates a size of width by height.
    public PDFSize(double width, double height)
    {
        this.width = width;
        this.height = height;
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
}
