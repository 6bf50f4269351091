package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;
import com.evnotor.pdf4java.graphics.text.layout.shaping.ShapingUtils;

import java.util.Comparator;

/// Category tests of Indic glyphs.
class IndicGlyphs
{
    private IndicGlyphs()
    {
    }

    /// Indicates if the category of the glyph is one of the flags.
    static boolean isOneOf(GlyphInfo info, int flags)
    {
        return (ShapingUtils.flagUnsafe(info.getCategory()) & flags) != 0;
    }

    /// Indicates if the glyph is a ZWNJ (category 5) or ZWJ (category 6).
    static boolean isJoiner(GlyphInfo info)
    {
        return isOneOf(info, ShapingUtils.flag(5) | ShapingUtils.flag(6));
    }

    /// Indicates if the glyph is a consonant or takes the place of one.
    static boolean isConsonant(GlyphInfo info)
    {
        // C, V, placeholder, dotted circle, Ra, medial consonant, consonant with stacker
        return isOneOf(info, ShapingUtils.flag(1) | ShapingUtils.flag(2) | ShapingUtils.flag(10) | ShapingUtils.flag(11)
            | ShapingUtils.flag(15) | ShapingUtils.flag(16) | ShapingUtils.flag(18));
    }

    /// Orders glyphs by their position class.
    static class PositionComparator implements Comparator<GlyphInfo>
    {
        @Override
        public int compare(GlyphInfo a, GlyphInfo b)
        {
            return Integer.compare(a.getPosition(), b.getPosition());
        }
    }
}
