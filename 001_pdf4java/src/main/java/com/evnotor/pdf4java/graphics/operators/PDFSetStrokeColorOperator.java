/*
 * Keeps the components of an SC operator. The array is stored and returned as passed, not copied.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The SC operator.
public class PDFSetStrokeColorOperator extends PDFContentStreamOperator
{
    private final double[] colorComponents;

    public PDFSetStrokeColorOperator(double[] colorComponents)
    {
        super(PDFContentStreamOperatorType.SET_STROKE_COLOR);
        this.colorComponents = colorComponents;
    }

    public double[] getColorComponents()
    {
        return colorComponents;
    }
}
