package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import java.util.HashMap;

/// A subtable of the 'kern' table: kerning values by glyph pair.
public class OtfKernSubtable
{
    private HashMap<Integer, Short> kernPairs = new HashMap<Integer, Short>();

    /// Returns the kerning values in font units, keyed (left glyph << 16) | right glyph.
    public HashMap<Integer, Short> getKernPairs()
    {
        return kernPairs;
    }
}
