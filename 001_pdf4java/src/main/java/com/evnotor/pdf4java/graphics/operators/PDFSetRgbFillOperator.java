/*
 * Keeps the red, green and blue components of an rg operator, which sets the fill color in
 * DeviceRGB. The values are stored without clamping.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The rg operator.
public class PDFSetRgbFillOperator extends PDFContentStreamOperator
{
    private final double r;
    private final double g;
    private final double b;

    public PDFSetRgbFillOperator(double r, double g, double b)
    {
        super(PDFContentStreamOperatorType.SET_RGB_FILL);
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public double getR()
    {
        return r;
    }

    public double getG()
    {
        return g;
    }

    public double getB()
    {
        return b;
    }
}
