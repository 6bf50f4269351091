package com.evnotor.pdf4java.internal.imaging.tiff;

/// One entry of a TIFF image file directory.
///
public class IfdEntry
{
    private FieldType fieldType;

    private int count;

    private long value;

    private double doubleValue;

    /// @param fieldType The type of the values.
    /// @param count The number of values.
    /// @param value The value when it fits in the entry, else the file offset of the values.
    /// @param doubleValue The value of a RATIONAL entry.
    public IfdEntry(FieldType fieldType, int count, long value, double doubleValue)
    {
        this.fieldType = fieldType;
        this.count = count;
        this.value = value;
        this.doubleValue = doubleValue;
    }

    public FieldType getFieldType()
    {
        return fieldType;
    }

    public int getCount()
    {
        return count;
    }

    /// Gets the value when it fits in the entry, else the file offset of the values.
    ///
    public long getValue()
    {
        return value;
    }

    /// Same as getValue.
    ///
    public long getLongValue()
    {
        return value;
    }

    public double getDoubleValue()
    {
        return doubleValue;
    }
}
