package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;

/// The GSUB lookups of one feature of a font.
class FeatureLookup
{
    private final int[] lookups;

    /// Creates the feature of the given GSUB lookups (none when the font lacks it).
    FeatureLookup(int[] lookups)
    {
        this.lookups = lookups;
    }

    /// Indicates if the feature would substitute the glyphs offset to offset + length.
    boolean wouldSubstitute(int[] glyphs, int offset, int length, OtfFont font)
    {
        for (int lookup : lookups)
        {
            if (font.getGsubTable().wouldSubstitute(lookup, glyphs, offset, length))
            {
                return true;
            }
        }
        return false;
    }
}
