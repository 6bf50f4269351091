package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFPathVisualObject;

/// The path painting operators (S s f F f* B B* b b* n).
public class PDFPathPaintingOperator extends PDFContentStreamOperator
{
    private final PDFPathVisualObject pathVisualObject;

    public PDFPathPaintingOperator(PDFContentStreamOperatorType type, PDFPathVisualObject pathVisualObject)
    {
        super(type);
        this.pathVisualObject = pathVisualObject;
    }

    public PDFPathVisualObject getPathVisualObject()
    {
        return pathVisualObject;
    }
}
