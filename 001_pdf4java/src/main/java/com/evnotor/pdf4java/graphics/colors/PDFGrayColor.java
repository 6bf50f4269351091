package com.evnotor.pdf4java.graphics.colors;

/// A DeviceGray colour, 0 (black) to 1 (white).
public class PDFGrayColor extends PDFColor
{
    public PDFGrayColor(double gray)
    {
        super(new PDFGrayColorSpace(), new double[] { gray });
    }
}
