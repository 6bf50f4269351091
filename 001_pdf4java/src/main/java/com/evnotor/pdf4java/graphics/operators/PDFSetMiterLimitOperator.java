/*
 * Keeps the miter limit of an M operator, the ratio of miter length to line width beyond which a
 * miter join becomes a bevel join.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The M operator.
public class PDFSetMiterLimitOperator extends PDFContentStreamOperator
{
    private final double miterLimit;

    public PDFSetMiterLimitOperator(double miterLimit)
    {
        super(PDFContentStreamOperatorType.SET_MITER_LIMIT);
        this.miterLimit = miterLimit;
    }

    public double getMiterLimit()
    {
        return miterLimit;
    }
}
