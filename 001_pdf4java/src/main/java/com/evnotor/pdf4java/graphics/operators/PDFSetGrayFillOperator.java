/*
 * Keeps the gray level of a g operator, which sets the fill color in DeviceGray.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The g operator.
public class PDFSetGrayFillOperator extends PDFContentStreamOperator
{
    private final double g;

    public PDFSetGrayFillOperator(double g)
    {
        super(PDFContentStreamOperatorType.SET_GRAY_FILL);
        this.g = g;
    }

    public double getG()
    {
        return g;
    }
}
