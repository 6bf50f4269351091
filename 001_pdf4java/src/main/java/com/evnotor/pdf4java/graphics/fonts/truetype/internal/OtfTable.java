package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// A table of an OpenType font, with its tag and raw bytes (the subsetter copies or rebuilds
/// tables from them).
public class OtfTable
{
    private int tag;

    private byte[] data;

    /// Returns the table tag as a big-endian int ('name' = 0x6E616D65).
    public int getTag()
    {
        return tag;
    }

    public void setTag(int value)
    {
        tag = value;
    }

    /// Returns the raw bytes of the table.
    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] value)
    {
        data = value;
    }
}
