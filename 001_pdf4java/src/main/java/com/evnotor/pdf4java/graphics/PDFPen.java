package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.colors.PDFColor;

/// The settings used to stroke lines and path outlines. Defaults: flat caps, miter joins,
/// solid line.
public class PDFPen
{
    private PDFColor color;
    private double width;
    private PDFLineCap lineCap = PDFLineCap.FLAT;
    private PDFLineJoin lineJoin = PDFLineJoin.MITER;
    private double[] dashPattern = new double[0];
    private double dashOffset;
    private double miterLimit = 10;

    /// Creates a pen of the given colour and line width.
    public PDFPen(PDFColor color, double width)
    {
        this.color = color;
        this.width = width;
    }

    public PDFColor getColor()
    {
        return color;
    }

    public void setColor(PDFColor value)
    {
        color = value;
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double value)
    {
        width = value;
    }

    public PDFLineCap getLineCap()
    {
        return lineCap;
    }

    public void setLineCap(PDFLineCap value)
    {
        lineCap = value;
    }

    public PDFLineJoin getLineJoin()
    {
        return lineJoin;
    }

    public void setLineJoin(PDFLineJoin value)
    {
        lineJoin = value;
    }

    /// Gets the dash lengths (on, off, ...); empty for a solid line.
    public double[] getDashPattern()
    {
        return dashPattern;
    }

    public void setDashPattern(double[] value)
    {
        dashPattern = value;
    }

    /// Gets the distance into the dash pattern at which the line starts.
    public double getDashOffset()
    {
        return dashOffset;
    }

    public void setDashOffset(double value)
    {
        dashOffset = value;
    }

    /// Gets the limit of the ratio of miter length to line width beyond which miter joins are
    /// beveled (10 by default, as in PDF).
    public double getMiterLimit()
    {
        return miterLimit;
    }

    public void setMiterLimit(double value)
    {
        miterLimit = value;
    }
}
