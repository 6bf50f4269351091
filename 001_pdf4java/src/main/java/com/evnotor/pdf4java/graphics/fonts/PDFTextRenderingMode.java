package com.evnotor.pdf4java.graphics.fonts;

/// The text rendering modes of the PDF Tr operator.
public enum PDFTextRenderingMode
{
    /// No mode set: the canvas picks fill, stroke or both from the pen and brush it is given.
    DEFAULT(-1),
    FILL_TEXT(0),
    STROKE_TEXT(1),
    FILL_STROKE_TEXT(2),
    NO_FILL_NO_STROKE_TEXT(3),
    FILL_AND_CLIP_TEXT(4),
    STROKE_AND_CLIP_TEXT(5),
    FILL_STROKE_AND_CLIP_TEXT(6),
    CLIP_TEXT(7);

    private final int value;

    PDFTextRenderingMode(int value)
    {
        this.value = value;
    }

    /// Returns the value of the Tr operand (-1 for DEFAULT).
    public int getValue()
    {
        return value;
    }

    /// Returns the mode with the given Tr value, DEFAULT for any other value.
    public static PDFTextRenderingMode fromValue(int value)
    {
        for (PDFTextRenderingMode mode : values())
        {
            if (mode.value == value)
            {
                return mode;
            }
        }
        return DEFAULT;
    }
}
