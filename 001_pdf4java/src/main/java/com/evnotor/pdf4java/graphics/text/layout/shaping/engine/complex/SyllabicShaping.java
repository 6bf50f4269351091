/*
 * Walks a glyph buffer syllable by syllable. For each syllable whose type (the low 4 bits of its
 * syllable byte) equals the given broken type, it inserts the font's U+25CC glyph. The inserted
 * glyph copies that syllable's byte, cluster and mask, and takes the caller's script-specific
 * category and position.
 */
package com.evnotor.pdf4java.graphics.text.layout.shaping.engine.complex;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;

/// Helpers of the shapers of syllabic scripts.
public class SyllabicShaping
{
    private SyllabicShaping()
    {
    }

    /// Inserts a dotted circle at the start of each broken syllable (after a leading repha);
    /// returns true when one was inserted.
    public static boolean insertDottedCircles(OtfFont font, GlyphBuffer glyphs, int brokenSyllableType, int dottedCircleCategory, int rephaCategory, int dottedCirclePosition)
    {
        // A negative index ends the method with false and leaves the buffer unchanged.
        int dottedCircle = font.convertCodePointToGlyphIndex(0x25CC, null);
        if (dottedCircle < 0)
        {
            return false;
        }
        boolean inserted = false;
        for (int start = 0; start < glyphs.getLength(); start = glyphs.nextSyllable(start))
        {
            GlyphInfo first = glyphs.getInfos()[start];
            if ((first.getSyllable() & 0xF) != brokenSyllableType)
            {
                continue;
            }
            GlyphInfo circle = new GlyphInfo(dottedCircle, dottedCircleCategory);
            circle.setPosition((byte) dottedCirclePosition);
            circle.setSyllable(first.getSyllable());
            circle.setCluster(first.getCluster());
            circle.setMask(first.getMask());
            // When the syllable starts with a repha, the circle goes after it, so the repha stays
            // first.
            glyphs.insert(first.getCategory() == rephaCategory ? start + 1 : start, circle);
            inserted = true;
        }
        return inserted;
    }
}
