/*
 * Keeps the offsets of a TD operator, which moves like Td and also sets the text leading to minus
 * y, so y = -14 gives a leading of 14.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The TD operator.
public class PDFMoveTextPositionSetLeadingOperator extends PDFContentStreamOperator
{
    private final double x;
    private final double y;

    public PDFMoveTextPositionSetLeadingOperator(double x, double y)
    {
        super(PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING);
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
