/*
 * Holds the operands of a y operator, which per PDF appends a Bézier curve whose end point also
 * serves as its second control point. The four numbers are kept in the order given and returned
 * unchanged.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The y operator.
public class PDFYCurveToOperator extends PDFContentStreamOperator
{
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    /**
     * The operands are not checked, so NaN or infinite values are stored as they are.
     */
    public PDFYCurveToOperator(double x1, double y1, double x2, double y2)
    {
        super(PDFContentStreamOperatorType.Y_CURVE_TO);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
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
}
