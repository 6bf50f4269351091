package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The glyph substitution table ('GSUB') and the single features the fonts apply with it.
public class OtfGsubTable extends OtfTable
{
    /// Returns the vertical alternate of a glyph (vert), or the glyph itself.
    public int getVerticalGlyph(int glyph)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Returns the small capital of a capital (c2sc), or the glyph itself.
    public int getSmallCapsGlyphForUppercase(int glyph)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Returns the small capital of a lower-case letter (smcp), or the glyph itself.
    public int getSmallCapsGlyphForLowercase(int glyph)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Returns the old-style figure of a digit (onum), or the glyph itself.
    public int getOldStyleFigureGlyph(int glyph)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Applies the standard ligatures (liga) to a glyph run.
    public int[] applyStandardLigatures(int[] glyphs)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
