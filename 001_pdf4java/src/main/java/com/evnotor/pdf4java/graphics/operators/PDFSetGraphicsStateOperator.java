/*
 * Keeps the resource name of a gs operator, which names the graphics state parameter dictionary
 * whose entries are applied to the current state.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The gs operator.
public class PDFSetGraphicsStateOperator extends PDFContentStreamOperator
{
    private final PDFCosName graphicsStateID;

    public PDFSetGraphicsStateOperator(PDFCosName graphicsStateID)
    {
        super(PDFContentStreamOperatorType.SET_GRAPHICS_STATE);
        this.graphicsStateID = graphicsStateID;
    }

    public PDFCosName getGraphicsStateID()
    {
        return graphicsStateID;
    }
}
