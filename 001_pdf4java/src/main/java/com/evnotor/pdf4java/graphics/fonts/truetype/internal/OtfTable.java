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

    /// Returns the big-endian int of a four-character tag ("name" = 0x6E616D65).
    public static int tag(String name)
    {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }

    /// Reads the unsigned 16-bit big-endian number at offset o.
    static int u16(byte[] d, int o)
    {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    /// Reads the signed 16-bit big-endian number at offset o.
    static short s16(byte[] d, int o)
    {
        return (short) u16(d, o);
    }

    /// Reads the 32-bit big-endian number at offset o.
    static int s32(byte[] d, int o)
    {
        return (u16(d, o) << 16) | u16(d, o + 2);
    }

    /// Returns the index of a glyph in the coverage table at offset o, -1 when it is not covered.
    static int coverageIndex(byte[] d, int o, int glyph)
    {
        boolean ranges = u16(d, o) == 2;
        int size = ranges ? 6 : 2;
        int lo = 0, hi = u16(d, o + 2) - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            int r = o + 4 + size * mid;
            if (glyph < u16(d, r))
            {
                hi = mid - 1;
            }
            else if (glyph > u16(d, ranges ? r + 2 : r))
            {
                lo = mid + 1;
            }
            else
            {
                return ranges ? u16(d, r + 4) + glyph - u16(d, r) : mid;
            }
        }
        return -1;
    }

    /// Returns the class of a glyph in the class definition table at offset o (0 when none).
    static int classOf(byte[] d, int o, int glyph)
    {
        if (u16(d, o) == 1)
        {
            int first = u16(d, o + 2);
            return glyph >= first && glyph < first + u16(d, o + 4) ? u16(d, o + 6 + 2 * (glyph - first)) : 0;
        }
        for (int lo = 0, hi = u16(d, o + 2) - 1; lo <= hi; )
        {
            int mid = (lo + hi) >>> 1;
            int r = o + 4 + 6 * mid;
            if (glyph < u16(d, r))
            {
                hi = mid - 1;
            }
            else if (glyph > u16(d, r + 2))
            {
                lo = mid + 1;
            }
            else
            {
                return u16(d, r + 4);
            }
        }
        return 0;
    }
}
