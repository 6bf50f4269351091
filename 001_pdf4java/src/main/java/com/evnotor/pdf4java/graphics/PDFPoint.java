package com.evnotor.pdf4java.graphics;

/// A point given by its x and y coordinates.
public class PDFPoint
{
    private double x;
    private double y;

    /// Creates a point at (0, 0).
    public PDFPoint()
    {
    }

    /// Creates a point at (x, y).
    public PDFPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getX()
    {
        return x;
    }

    public void setX(double value)
    {
        x = value;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double value)
    {
        y = value;
    }
}
