/*
 * Keeps the path that a W or W* operator turns into the new clipping path.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;

/// The W and W* operators.
public class PDFPathClippingOperator extends PDFContentStreamOperator
{
    private final PDFPathVisualObject pathVisualObject;

    /**
     * The caller picks the type, SET_CLIP_NON_ZERO or SET_CLIP_EVEN_ODD, and the constructor
     * passes it on unchecked.
     */
    public PDFPathClippingOperator(PDFContentStreamOperatorType type, PDFPathVisualObject pathVisualObject)
    {
        super(type);
        this.pathVisualObject = pathVisualObject;
    }

    public PDFPathVisualObject getPathVisualObject()
    {
        return pathVisualObject;
    }
}
