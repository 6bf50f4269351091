/*
 * Keeps the gray level of a G operator, which sets the stroke color in DeviceGray.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The G operator.
public class PDFSetGrayStrokeOperator extends PDFContentStreamOperator
{
    private final double g;

    public PDFSetGrayStrokeOperator(double g)
    {
        super(PDFContentStreamOperatorType.SET_GRAY_STROKE);
        this.g = g;
    }

    public double getG()
    {
        return g;
    }
}
