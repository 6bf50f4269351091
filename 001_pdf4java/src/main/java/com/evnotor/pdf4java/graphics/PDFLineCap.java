package com.evnotor.pdf4java.graphics;

/// The shape at the ends of open stroked lines (PDF /LC). UNKNOWN forces the next write.
public enum PDFLineCap
{
    FLAT(0),
    ROUND(1),
    SQUARE(2),
    UNKNOWN(-1);

    private final int value;

    private PDFLineCap(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// The cap for a PDF value; FLAT for values out of range.
    public static PDFLineCap fromValue(int value)
    {
        for (PDFLineCap cap : values())
            if (cap.value == value && value >= 0)
                return cap;
        return FLAT;
    }
}
