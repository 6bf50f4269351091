/*
 * Keeps the components of an sc operator. The array is stored and returned as passed, not copied.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The sc operator.
public class PDFSetFillColorOperator extends PDFContentStreamOperator
{
    private final double[] colorComponents;

    public PDFSetFillColorOperator(double[] colorComponents)
    {
        super(PDFContentStreamOperatorType.SET_FILL_COLOR);
        this.colorComponents = colorComponents;
    }

    public double[] getColorComponents()
    {
        return colorComponents;
    }
}
