package com.evnotor.pdf4java.graphics;

/// Flips applied when drawing an image or form; the values are bit flags.
public enum PDFFlipDirection
{
    NO_FLIP(0),
    HORIZONTAL_FLIP(1),
    VERTICAL_FLIP(2);

    private final int value;

    private PDFFlipDirection(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
