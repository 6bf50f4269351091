/*
 * Keeps the d1 operands of a Type 3 glyph: the advance width (wX, wY) and the two corners of the
 * glyph's bounding box.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The d1 operator.
public class PDFSetType3GlyphWidthAndBoundingBoxOperator extends PDFContentStreamOperator
{
    private final double wX;
    private final double wY;
    private final double llX;
    private final double llY;
    private final double urX;
    private final double urY;

    /**
     * The last four values are the lower-left and upper-right corners. For example, 0 0 500 700
     * gives a box 500 wide and 700 high in glyph space.
     */
    public PDFSetType3GlyphWidthAndBoundingBoxOperator(double wX, double wY, double llX, double llY, double urX, double urY)
    {
        super(PDFContentStreamOperatorType.SET_TYPE3_GLYPH_WIDTH_AND_BOUNDING_BOX);
        this.wX = wX;
        this.wY = wY;
        this.llX = llX;
        this.llY = llY;
        this.urX = urX;
        this.urY = urY;
    }

    public double getWX()
    {
        return wX;
    }

    public double getWY()
    {
        return wY;
    }

    public double getLlX()
    {
        return llX;
    }

    public double getLlY()
    {
        return llY;
    }

    public double getUrX()
    {
        return urX;
    }

    public double getUrY()
    {
        return urY;
    }
}
