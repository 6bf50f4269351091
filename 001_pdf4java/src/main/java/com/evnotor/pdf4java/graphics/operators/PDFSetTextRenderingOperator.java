/*
 * Keeps the mode of a Tr operator as an int. The standard modes run from 0, fill, to 7, add to
 * clipping path.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Tr operator.
public class PDFSetTextRenderingOperator extends PDFContentStreamOperator
{
    private final int renderingMode;

    public PDFSetTextRenderingOperator(int renderingMode)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_RENDERING);
        this.renderingMode = renderingMode;
    }

    public int getRenderingMode()
    {
        return renderingMode;
    }
}
