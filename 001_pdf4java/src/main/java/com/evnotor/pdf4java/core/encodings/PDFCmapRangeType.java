package com.evnotor.pdf4java.core.encodings;

/// How the codes of a CMap range find their values.
///
public enum PDFCmapRangeType
{
    /// One code, one value.
    SINGLE,
    /// Consecutive codes get consecutive values from the range's value on.
    RANGE,
    /// The values of the codes stand in the CMap's table from the range's value on.
    TABLE,
    /// One code maps to a run of UTF-16 units: at the range's value the table holds the count, then the units.
    SEQUENCE;

    /// Gets the type stored as 0..3 in the low bits of a packed row.
    ///
    public static PDFCmapRangeType fromValue(int value)
    {
        return values()[value];
    }
}
