package com.evnotor.pdf4java.graphics.text;

/// The direction in which text is written.
public enum PDFTextDirection
{
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
