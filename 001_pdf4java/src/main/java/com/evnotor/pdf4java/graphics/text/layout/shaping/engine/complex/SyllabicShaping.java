package com.evnotor.pdf4java.graphics.text.layout.shaping.engine.complex;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;

/// Helpers of the shapers of syllabic scripts.
public class SyllabicShaping
{
    private SyllabicShaping()
    {
    }

    /// Inserts a dotted circle at the start of each broken syllable; returns true when one was
    /// inserted.
    public static boolean insertDottedCircles(OtfFont font, GlyphBuffer glyphs, int brokenSyllableType, int dottedCircleCategory, int rephaCategory, int dottedCirclePosition)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
