package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.graphics.PDFMatrix;

/// A shading met in content (sh or a shading pattern).
public class Shading extends ShadingData
{
    private PDFMatrix matrix = new PDFMatrix();

    private Shading(PDFCosDictionary dictionary, int depth)
    {
        super(dictionary, depth);
    }

    public static Shading create(PDFCosDictionary dictionary, int depth)
    {
        return new Shading(dictionary, depth);
    }

    /// The pattern matrix of a shading pattern, the identity for sh.
    public PDFMatrix getPatternMatrix()
    {
        return matrix;
    }

    public void setMatrix(PDFMatrix value)
    {
        matrix = value;
    }

    /// Sets the matrix from shading space to the space of the page: the pattern matrix, or the CTM
    /// at the sh operator.
    public void setTransform(PDFMatrix value)
    {
        transform = value;
    }
}
