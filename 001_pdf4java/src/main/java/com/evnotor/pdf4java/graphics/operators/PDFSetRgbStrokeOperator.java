/*
 * Keeps the red, green and blue components of an RG operator, which sets the stroke color in
 * DeviceRGB. The values are stored without clamping.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The RG operator.
public class PDFSetRgbStrokeOperator extends PDFContentStreamOperator
{
    private final double r;
    private final double g;
    private final double b;

    public PDFSetRgbStrokeOperator(double r, double g, double b)
    {
        super(PDFContentStreamOperatorType.SET_RGB_STROKE);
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
