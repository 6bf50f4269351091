/*
 * Keeps the offsets of a Td operator, which starts a new text line moved by (x, y) from the start
 * of the current line.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Td operator.
public class PDFMoveTextPositionOperator extends PDFContentStreamOperator
{
    private final double x;
    private final double y;

    public PDFMoveTextPositionOperator(double x, double y)
    {
        super(PDFContentStreamOperatorType.MOVE_TEXT_POSITION);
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
