/*
 * Keeps the six operands of a cubic Bézier segment: the control points (x1, y1) and (x2, y2) and
 * the end point (x3, y3). All of them are read-only once the operator is built.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The c operator.
public class PDFCCurveToOperator extends PDFContentStreamOperator
{
    /**
     * The curve starts at the current point, which comes from the earlier path operators and is
     * not stored in this operator.
     */
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;
    private final double x3;
    private final double y3;

    public PDFCCurveToOperator(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        super(PDFContentStreamOperatorType.C_CURVE_TO);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    public double getX1()
    {
        return x1;
    }

    public double getY1()
    {
        return y1;
    }

    public double getX2()
    {
        return x2;
    }

    public double getY2()
    {
        return y2;
    }

    public double getX3()
    {
        return x3;
    }

    public double getY3()
    {
        return y3;
    }
}
