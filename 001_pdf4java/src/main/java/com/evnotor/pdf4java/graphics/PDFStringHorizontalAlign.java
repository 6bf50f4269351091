package com.evnotor.pdf4java.graphics;

/// Horizontal alignment of text.
public enum PDFStringHorizontalAlign
{
    LEFT, CENTER, RIGHT, JUSTIFIED
}
