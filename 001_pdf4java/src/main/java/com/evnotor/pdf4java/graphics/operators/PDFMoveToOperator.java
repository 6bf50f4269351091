/*
 * Keeps the point of an m operator, which begins a new subpath at (x, y) without painting
 * anything.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The m operator.
public class PDFMoveToOperator extends PDFContentStreamOperator
{
    private final double x;
    private final double y;

    public PDFMoveToOperator(double x, double y)
    {
        super(PDFContentStreamOperatorType.MOVE_TO);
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
