/*
 * Keeps the operand of a Tz operator, a percentage: 100 keeps glyph widths unchanged and 50 halves
 * them horizontally.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Tz operator.
public class PDFSetTextHorizontalScalingOperator extends PDFContentStreamOperator
{
    private final double horizontalScaling;

    public PDFSetTextHorizontalScalingOperator(double horizontalScaling)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_HORIZONTAL_SCALING);
        this.horizontalScaling = horizontalScaling;
    }

    public double getHorizontalScaling()
    {
        return horizontalScaling;
    }
}
