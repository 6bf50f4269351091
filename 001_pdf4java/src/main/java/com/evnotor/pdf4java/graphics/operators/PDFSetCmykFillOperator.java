/*
 * Keeps the four components of a k operator, which sets the fill color in DeviceCMYK.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The k operator.
public class PDFSetCmykFillOperator extends PDFContentStreamOperator
{
    private final double c;
    private final double m;
    private final double y;
    private final double k;

    /**
     * The values are stored as passed, with no clamping to the range 0 to 1, so out-of-range
     * operands reach later code unchanged.
     */
    public PDFSetCmykFillOperator(double c, double m, double y, double k)
    {
        super(PDFContentStreamOperatorType.SET_CMYK_FILL);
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
