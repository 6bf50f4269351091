/*
 * Keeps the width set by a w operator for later stroking. A width of zero means the thinnest line
 * the device can render.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The w operator.
public class PDFSetLineWidthOperator extends PDFContentStreamOperator
{
    private final double lineWidth;

    public PDFSetLineWidthOperator(double lineWidth)
    {
        super(PDFContentStreamOperatorType.SET_LINE_WIDTH);
        this.lineWidth = lineWidth;
    }

    public double getLineWidth()
    {
        return lineWidth;
    }
}
