package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.graphics.PDFMatrix;

/// The map from device pixels back to image pixels (image y up) of an image being drawn.
public class InverseMatrixFilter
{
    private final PDFMatrix matrix;

    public InverseMatrixFilter(PDFMatrix matrix)
    {
        this.matrix = matrix;
    }

    public PDFMatrix getMatrix()
    {
        return matrix;
    }
}
