package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.graphics.PDFPath;

/// Glyph outlines of a TrueType font as paths.
public class GlyphOutlines
{
    private GlyphOutlines()
    {
    }

    /// Returns the outline of a glyph, in 1/1000 em.
    public static PDFPath outlineOf(OtfFont font, int glyphId)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
