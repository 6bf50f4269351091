package com.evnotor.pdf4java.core.encodings;

/// Codes start..start+length of a CMap and the way they map to values.
///
public class PDFCmapRange
{
    private final int start;
    private final int length;
    private final PDFCmapRangeType type;
    private final int value;

    /// Creates a range; length is the number of codes after start, codes of 4 bytes may be negative ints.
    ///
    public PDFCmapRange(int start, int length, PDFCmapRangeType type, int value)
    {
        this.start = start;
        this.length = length;
        this.type = type;
        this.value = value;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }

    public PDFCmapRangeType getType()
    {
        return type;
    }

    public int getValue()
    {
        return value;
    }

    /// Gets whether the code lies in the range, codes compared as unsigned.
    ///
    public boolean contains(int code)
    {
        return Integer.toUnsignedLong(code - start) <= length;
    }
}
