package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The glyph definition table ('GDEF'): glyph classes (1 base, 2 ligature, 3 mark, 4
/// component), mark attachment classes and mark glyph sets, which the lookup flags test.
public class OtfGdefTable extends OtfTable
{
    /// Returns the glyph class of a glyph, 0 when the font does not say.
    public int getGlyphClass(int glyph)
    {
        int o = u16(getData(), 4);
        return o == 0 || glyph < 0 ? 0 : classOf(getData(), o, glyph);
    }

    /// Returns the mark attachment class of a glyph.
    int getMarkAttachClass(int glyph)
    {
        int o = u16(getData(), 10);
        return o == 0 || glyph < 0 ? 0 : classOf(getData(), o, glyph);
    }

    /// Indicates if a glyph is in the mark glyph set (GDEF 1.2).
    boolean isInMarkSet(int set, int glyph)
    {
        byte[] d = getData();
        int o = u16(d, 2) >= 2 && d.length >= 14 ? u16(d, 12) : 0;
        return o != 0 && set < u16(d, o + 2) && glyph >= 0 && coverageIndex(d, o + s32(d, o + 4 + 4 * set), glyph) >= 0;
    }
}
