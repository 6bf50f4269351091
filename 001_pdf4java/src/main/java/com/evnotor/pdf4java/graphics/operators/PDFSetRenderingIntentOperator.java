/*
 * Keeps the name operand of an ri operator, the rendering intent used when colors are mapped to
 * the output device.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The ri operator.
public class PDFSetRenderingIntentOperator extends PDFContentStreamOperator
{
    private final PDFCosName renderingIntent;

    public PDFSetRenderingIntentOperator(PDFCosName renderingIntent)
    {
        super(PDFContentStreamOperatorType.SET_RENDERING_INTENT);
        this.renderingIntent = renderingIntent;
    }

    public PDFCosName getRenderingIntent()
    {
        return renderingIntent;
    }
}
