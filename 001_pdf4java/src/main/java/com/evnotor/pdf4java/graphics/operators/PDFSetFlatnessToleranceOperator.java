/*
 * Keeps the value of an i operator, the flatness tolerance used when curves are approximated by
 * straight segments.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The i operator.
public class PDFSetFlatnessToleranceOperator extends PDFContentStreamOperator
{
    private final double flatness;

    public PDFSetFlatnessToleranceOperator(double flatness)
    {
        super(PDFContentStreamOperatorType.SET_FLATNESS_TOLERANCE);
        this.flatness = flatness;
    }

    public double getFlatness()
    {
        return flatness;
    }
}
