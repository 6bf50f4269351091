package com.evnotor.pdf4java.graphics.shadings;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.pdffunctions.PDFExponentialFunction;

/// An axial shading (type 2): colours vary along the line from the start point to the end
/// point. /Coords is [x0 y0 x1 y1].
public class PDFAxialShading extends PDFShading
{
    /// Creates an axial shading from (0, 0) to (0, 0).
    public PDFAxialShading()
    {
        super(new PDFCosDictionary());
        cosShading.put(PDFCosNames.ShadingType, new PDFCosNumber(2));
        cosShading.put(COORDS, new PDFCosArray(new double[4]));
    }

    PDFAxialShading(PDFCosDictionary cosShading)
    {
        super(cosShading);
    }

    public void setStartPoint(PDFPoint value)
    {
        PDFCosArray coords = cosShading.getAsCosArray(COORDS, null);
        coords.set(0, new PDFCosNumber(value.getX()));
        coords.set(1, new PDFCosNumber(value.getY()));
    }

    public void setEndPoint(PDFPoint value)
    {
        PDFCosArray coords = cosShading.getAsCosArray(COORDS, null);
        coords.set(2, new PDFCosNumber(value.getX()));
        coords.set(3, new PDFCosNumber(value.getY()));
    }
}
