package com.evnotor.pdf4java.graphics;

/// Alignment along one axis; the value is the PDF quadding (/Q).
public enum PDFGraphicAlign
{
    NEAR(0),
    CENTER(1),
    FAR(2);

    private final int value;

    private PDFGraphicAlign(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// The alignment for a quadding value; NEAR for values out of range.
    public static PDFGraphicAlign fromValue(int value)
    {
        for (PDFGraphicAlign align : values())
            if (align.value == value)
                return align;
        return NEAR;
    }
}
