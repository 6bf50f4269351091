/*
 * Keeps the four components of a K operator, which sets the stroke color in DeviceCMYK.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The K operator.
public class PDFSetCmykStrokeOperator extends PDFContentStreamOperator
{
    private final double c;
    private final double m;
    private final double y;
    private final double k;

    /**
     * The values are stored as passed, with no clamping to the range 0 to 1, so out-of-range
     * operands reach later code unchanged.
     */
    public PDFSetCmykStrokeOperator(double c, double m, double y, double k)
    {
        super(PDFContentStreamOperatorType.SET_CMYK_STROKE);
        this.c = c;
        this.m = m;
        this.y = y;
        this.k = k;
    }

    public double getC()
    {
        return c;
    }

    public double getM()
    {
        return m;
    }

    public double getY()
    {
        return y;
    }

    public double getK()
    {
        return k;
    }
}
