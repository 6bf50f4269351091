package com.evnotor.pdf4java.content.visualobjects;

/// The kinds of path items.
public enum PDFPathItemType
{
    MOVE_TO,
    LINE_TO,
    C_CURVE_TO,
    V_CURVE_TO,
    Y_CURVE_TO,
    RECTANGLE,
    CLOSE_SUBPATH
}
