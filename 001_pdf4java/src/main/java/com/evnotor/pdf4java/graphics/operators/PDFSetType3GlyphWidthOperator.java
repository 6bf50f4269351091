/*
 * Keeps the advance width (wX, wY) of a d0 operator. d0 begins a Type 3 glyph description that may
 * set its own colors.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The d0 operator.
public class PDFSetType3GlyphWidthOperator extends PDFContentStreamOperator
{
    private final double wX;
    private final double wY;

    public PDFSetType3GlyphWidthOperator(double wX, double wY)
    {
        super(PDFContentStreamOperatorType.SET_TYPE_3GLYPH_WIDTH);
        this.wX = wX;
        this.wY = wY;
    }

    public double getWX()
    {
        return wX;
    }

    public double getWY()
    {
        return wY;
    }
}
