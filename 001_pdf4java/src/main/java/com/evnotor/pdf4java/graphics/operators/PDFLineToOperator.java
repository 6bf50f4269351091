/*
 * Keeps the end point of an l operator, which extends the current path by a straight segment from
 * the current point to (x, y).
 */
package com.evnotor.pdf4java.graphics.operators;

/// The l operator.
public class PDFLineToOperator extends PDFContentStreamOperator
{
    private final double x;
    private final double y;

    public PDFLineToOperator(double x, double y)
    {
        super(PDFContentStreamOperatorType.LINE_TO);
        this.x = x;
        this.y = y;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }
}
