package com.evnotor.pdf4java.forms;

/// The glyph drawn in a checked check box or radio button (/MK /CA).
public enum PDFCheckStyle
{
    UNKNOWN,
    CHECK,
    CIRCLE,
    CROSS,
    DIAMOND,
    SQUARE,
    STAR
}
