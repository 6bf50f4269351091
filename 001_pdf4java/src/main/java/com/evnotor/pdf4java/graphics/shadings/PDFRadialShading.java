package com.evnotor.pdf4java.graphics.shadings;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.PDFPoint;

/// A radial shading (type 3): colours vary between a start circle and an end circle.
/// /Coords is [x0 y0 r0 x1 y1 r1].
public class PDFRadialShading extends PDFShading
{
    /// Creates a radial shading with both circles at (0, 0) with radius 0.
    public PDFRadialShading()
    {
        super(new PDFCosDictionary());
        cosShading.put(PDFCosNames.ShadingType, new PDFCosNumber(3));
        cosShading.put(COORDS, new PDFCosArray(new double[6]));
    }

    PDFRadialShading(PDFCosDictionary cosShading)
    {
        super(cosShading);
    }

    private void setCoord(int index, double value)
    {
        PDFCosArray coords = cosShading.getAsCosArray(COORDS, null);
        coords.set(index, new PDFCosNumber(value));
    }

    public void setStartCircleCenter(PDFPoint value)
    {
        setCoord(0, value.getX());
        setCoord(1, value.getY());
    }

    public void setStartCircleRadius(double value)
    {
        setCoord(2, value);
    }

    public void setEndCircleCenter(PDFPoint value)
    {
        setCoord(3, value.getX());
        setCoord(4, value.getY());
    }

    public void setEndCircleRadius(double value)
    {
        setCoord(5, value);
    }
}
