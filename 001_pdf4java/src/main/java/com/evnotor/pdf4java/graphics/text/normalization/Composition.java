package com.evnotor.pdf4java.graphics.text.normalization;

import java.util.Arrays;
import java.util.function.IntPredicate;

/// Composes a base character and a combining mark into their precomposed character, from
/// the entries of CompositionTable.
public final class Composition
{
    private Composition()
    {
    }

    /// Returns the precomposed character of base + mark, or -1 when there is none.
    public static int compose(int base, int mark)
    {
        if (base > 0x7FF || mark < 0x300 || mark > 0x37F)
        {
            return -1;
        }
        // the entries are sorted by base, then mark: the bits above the result
        int key = (base << 7) | (mark - 0x300);
        int[] table = CompositionTable.compositions;
        for (int lo = 0, hi = table.length - 1; lo <= hi; )
        {
            int mid = (lo + hi) >>> 1;
            int k = table[mid] >>> 14;
            if (k == key)
            {
                int result = table[mid] & 0x3FFF;
                return result == 0 ? -1 : result;
            }
            if (k < key)
            {
                lo = mid + 1;
            }
            else
            {
                hi = mid - 1;
            }
        }
        return -1;
    }

    /// Composes each character with the marks that follow it while the composed character is
    /// accepted (for instance, the font has a glyph for it).
    public static int[] compose(int[] codePoints, IntPredicate accept)
    {
        int[] result = new int[codePoints.length];
        int n = 0;
        for (int c : codePoints)
        {
            int composed = n > 0 ? compose(result[n - 1], c) : -1;
            if (composed >= 0 && accept.test(composed))
            {
                result[n - 1] = composed;
            }
            else
            {
                result[n++] = c;
            }
        }
        return Arrays.copyOf(result, n);
    }
}
