package com.evnotor.pdf4java.graphics;

/// Vertical alignment of text.
public enum PDFStringVerticalAlign
{
    TOP, BOTTOM
}
