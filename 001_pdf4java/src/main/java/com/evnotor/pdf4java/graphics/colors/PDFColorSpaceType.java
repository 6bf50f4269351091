package com.evnotor.pdf4java.graphics.colors;

/// The families of PDF colour spaces.
public enum PDFColorSpaceType
{
    GRAY, RGB, CMYK, CALGRAY, CALRGB, LAB, ICCBASED, INDEXED, SEPARATION, DEVICEN, PATTERN
}
