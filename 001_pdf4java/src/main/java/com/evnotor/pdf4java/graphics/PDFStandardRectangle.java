package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

/// A rectangle in PDF coordinates (origin at the bottom left, y grows upwards), stored as the
/// four-number COS array [llx lly urx ury]. A rectangle made from a COS array is a live view:
/// the setters write into that array.
public class PDFStandardRectangle
{
    private PDFCosArray cosRectangle;

    /// Creates the rectangle [0 0 0 0].
    public PDFStandardRectangle()
    {
        this(0, 0, 0, 0);
    }

    /// Creates a rectangle from its lower-left and upper-right corners.
    public PDFStandardRectangle(double llx, double lly, double urx, double ury)
    {
        this(new double[] { llx, lly, urx, ury });
    }

    /// Creates a rectangle from the four values llx, lly, urx, ury.
    public PDFStandardRectangle(double[] values)
    {
        cosRectangle = new PDFCosArray(new double[] { values[0], values[1], values[2], values[3] });
    }

    /// Creates a rectangle that reads and writes the given COS array.
    public PDFStandardRectangle(PDFCosArray rectangle)
    {
        cosRectangle = rectangle;
    }

    /// Gets the COS array that holds this rectangle.
    public PDFCosArray getCosRectangle()
    {
        return cosRectangle;
    }

    public double getLLX()
    {
        return cosRectangle.getAsNumber(0);
    }

    public void setLLX(double value)
    {
        cosRectangle.set(0, new PDFCosNumber(value));
    }

    public double getLLY()
    {
        return cosRectangle.getAsNumber(1);
    }

    public void setLLY(double value)
    {
        cosRectangle.set(1, new PDFCosNumber(value));
    }

    public double getURX()
    {
        return cosRectangle.getAsNumber(2);
    }

    public void setURX(double value)
    {
        cosRectangle.set(2, new PDFCosNumber(value));
    }

    public double getURY()
    {
        return cosRectangle.getAsNumber(3);
    }

    public void setURY(double value)
    {
        cosRectangle.set(3, new PDFCosNumber(value));
    }

    /// Gets the width (URX - LLX).
    public double getWidth()
    {
        return getURX() - getLLX();
    }

    /// Sets the width by moving the upper-right corner.
    public void setWidth(double value)
    {
        setURX(getLLX() + value);
    }

    /// Gets the height (URY - LLY).
    public double getHeight()
    {
        return getURY() - getLLY();
    }

    /// Sets the height by moving the upper-right corner.
    public void setHeight(double value)
    {
        setURY(getLLY() + value);
    }

    /// Gets the lower-left corner.
    public PDFPoint getLL()
    {
        return new PDFPoint(getLLX(), getLLY());
    }

    /// Gets the upper-right corner.
    public PDFPoint getUR()
    {
        return new PDFPoint(getURX(), getURY());
    }

    /// True when the width or the height is zero.
    public boolean isEmpty()
    {
        return getWidth() == 0 || getHeight() == 0;
    }

    /// True when the point lies inside the rectangle or on its border.
    public boolean isPointInRectangle(PDFPoint point)
    {
        return point.getX() >= Math.min(getLLX(), getURX()) && point.getX() <= Math.max(getLLX(), getURX())
            && point.getY() >= Math.min(getLLY(), getURY()) && point.getY() <= Math.max(getLLY(), getURY());
    }

    /// Clips the polygon to this rectangle; empty when nothing is left.
    public PDFPoint[] clipPolygon(PDFPoint[] polygon)
    {
        return ContentStreamOperators.clipPolygon(new PDFPoint[] { getLL(), getUR() }, polygon);
    }

    /// Gets the overlap of two rectangles; an empty rectangle when they do not overlap.
    public static PDFStandardRectangle intersect(PDFStandardRectangle a, PDFStandardRectangle b)
    {
        double llx = Math.max(a.getLLX(), b.getLLX());
        double lly = Math.max(a.getLLY(), b.getLLY());
        double urx = Math.min(a.getURX(), b.getURX());
        double ury = Math.min(a.getURY(), b.getURY());
        if (urx < llx || ury < lly)
            return new PDFStandardRectangle(llx, lly, llx, lly);
        return new PDFStandardRectangle(llx, lly, urx, ury);
    }
}
