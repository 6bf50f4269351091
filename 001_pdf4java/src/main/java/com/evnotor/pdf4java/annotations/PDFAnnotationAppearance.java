package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

/// An appearance stream of an annotation: a form XObject stored under /AP.
public class PDFAnnotationAppearance extends PDFFormXObject
{
    /// Wraps an existing appearance stream.
    public PDFAnnotationAppearance(PDFCosStream stream)
    {
        super(stream);
    }

    /// Creates an empty appearance of the given size.
    public PDFAnnotationAppearance(double width, double height)
    {
        super(width, height);
    }

    /// Sets the appearance /Matrix for the annotation rotation (0, 90, 180 or 270 degrees).
    public void updateRotation(int degrees)
    {
        PDFCosDictionary stream = getContentStreamContainer();
        PDFCosArray bbox = stream.getAsCosArray(PDFCosNames.BBox, null);
        double[] rect = bbox != null ? bbox.toDoubleArray() : new double[] { 0, 0, getWidth(), getHeight() };
        stream.put(PDFCosNames.Matrix, new PDFCosArray(ContentStreamOperators.rotationMatrix(rect, degrees)));
    }
}
