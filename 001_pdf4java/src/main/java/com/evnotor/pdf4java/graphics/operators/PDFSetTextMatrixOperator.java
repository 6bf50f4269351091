/*
 * Keeps the six operands of a Tm operator, a b c d e f in stream order, as m11 m12 m21 m22 tX tY.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Tm operator.
public class PDFSetTextMatrixOperator extends PDFContentStreamOperator
{
    private final double m11;
    private final double m12;
    private final double m21;
    private final double m22;
    private final double tX;
    private final double tY;

    /**
     * Tm replaces the text matrix and line matrix instead of concatenating with them. For example,
     * 1 0 0 1 72 720 places the next text at (72, 720) with no scaling.
     */
    public PDFSetTextMatrixOperator(double m11, double m12, double m21, double m22, double tX, double tY)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_MATRIX);
        this.m11 = m11;
        this.m12 = m12;
        this.m21 = m21;
        this.m22 = m22;
        this.tX = tX;
        this.tY = tY;
    }

    public double getM11()
    {
        return m11;
    }

    public double getM12()
    {
        return m12;
    }

    public double getM21()
    {
        return m21;
    }

    public double getM22()
    {
        return m22;
    }

    public double getTX()
    {
        return tX;
    }

    public double getTY()
    {
        return tY;
    }
}
