/*
 * Wraps c, m, y, k in a new DeviceCMYK colour space; the values are stored as given.
 */
package com.evnotor.pdf4java.graphics.colors;

/// A DeviceCMYK colour, components 0..1.
public class PDFCmykColor extends PDFColor
{
    public PDFCmykColor(double c, double m, double y, double k)
    {
        super(new PDFCmykColorSpace(), new double[] { c, m, y, k });
    }
}
