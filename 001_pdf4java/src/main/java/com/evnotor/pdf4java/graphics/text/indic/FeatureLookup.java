package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;

/// The GSUB lookups of one feature of a font.
class FeatureLookup
{
    /// Indicates if the feature would substitute the glyphs offset to offset + length.
    boolean wouldSubstitute(int[] glyphs, int offset, int length, OtfFont font)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
