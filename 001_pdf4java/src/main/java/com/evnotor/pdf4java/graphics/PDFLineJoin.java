package com.evnotor.pdf4java.graphics;

/// The shape of the corners of stroked paths (PDF /LJ). UNKNOWN forces the next write.
public enum PDFLineJoin
{
    MITER(0),
    ROUND(1),
    BEVEL(2),
    UNKNOWN(-1);

    private final int value;

    private PDFLineJoin(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// The join for a PDF value; MITER for values out of range.
    public static PDFLineJoin fromValue(int value)
    {
        for (PDFLineJoin join : values())
            if (join.value == value && value >= 0)
                return join;
        return MITER;
    }
}
