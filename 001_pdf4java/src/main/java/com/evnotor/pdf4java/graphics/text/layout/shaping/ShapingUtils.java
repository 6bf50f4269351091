package com.evnotor.pdf4java.graphics.text.layout.shaping;

import java.util.Arrays;
import java.util.Comparator;

/// Helpers of the shapers.
public class ShapingUtils
{
    private ShapingUtils()
    {
    }

    /// Returns the bit of a category.
    public static int flag(int x)
    {
        return 1 << x;
    }

    /// Returns the bit of a category, 0 for a category out of the 32 bits.
    public static int flagUnsafe(int x)
    {
        return (x >= 0 && x < 32) ? 1 << x : 0;
    }

    /// Sorts length glyphs from start; glyphs that compare equal keep their order.
    public static void sort(GlyphInfo[] infos, int start, int length, Comparator<GlyphInfo> comparator)
    {
        Arrays.sort(infos, start, start + length, comparator);
    }
}
