package com.evnotor.pdf4java.graphics.shadings;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.PDFMatrix;

/// A function-based shading (type 1): the colour at each point (x, y) of the domain is the
/// function's output for the inputs x, y.
public class PDFFunctionBasedShading extends PDFShading
{
    /// Creates a function-based shading over the domain [0 1] x [0 1].
    public PDFFunctionBasedShading()
    {
        super(new PDFCosDictionary());
        cosShading.put(PDFCosNames.ShadingType, new PDFCosNumber(1));
    }

    PDFFunctionBasedShading(PDFCosDictionary cosShading)
    {
        super(cosShading);
    }

    /// Sets /Domain, the rectangle [xmin xmax ymin ymax] of the inputs.
    public void setDomain(double[] value)
    {
        cosShading.put(new PDFCosName("/Domain"), new PDFCosArray(value));
    }

    /// Sets /Matrix, which maps the domain into the shading's space.
    public void setMatrix(PDFMatrix value)
    {
        cosShading.put(PDFCosNames.Matrix, new PDFCosArray(new double[] { value.getM11(), value.getM12(), value.getM21(), value.getM22(), value.getTX(), value.getTY() }));
    }
}
