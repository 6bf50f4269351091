/*
 * Keeps an sh operator: the shading's resource name and the shading object the caller found for
 * it.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The sh operator.
public class PDFSetShadingOperator extends PDFContentStreamOperator
{
    private final PDFCosName shadingID;
    private final PDFCosDictionaryContainer cosShading;

    /**
     * Both values come from the caller, and the constructor does no lookup, so a null shading is
     * stored as is.
     */
    public PDFSetShadingOperator(PDFCosName shadingID, PDFCosDictionaryContainer cosShading)
    {
        super(PDFContentStreamOperatorType.SET_SHADING);
        this.shadingID = shadingID;
        this.cosShading = cosShading;
    }

    public PDFCosName getShadingID()
    {
        return shadingID;
    }

    public PDFCosDictionaryContainer getCosShading()
    {
        return cosShading;
    }
}
