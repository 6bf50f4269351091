package com.evnotor.pdf4java.graphics.fonts.cjk;

import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

/// A non-embedded CJK font (Type0 with a predefined CMap) that PDF viewers supply.
public class CjkFont extends PDFFont
{
    private CjkFontId fontId;

    /// Creates the CJK font of a standard font face.
    public CjkFont(PDFStandardFontFace face, double size)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Creates a CJK font.
    public CjkFont(CjkFontId fontId, double size)
    {
        this.fontId = fontId;
        setSize(size);
        buildCosFont();
    }

    private void buildCosFont()
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Returns the width of a character in 1/1000 em.
    public double getGlyphWidth(char c)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    @Override
    public double getCharWidth(char c)
    {
        return getGlyphWidth(c);
    }

    @Override
    public double getHeight()
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    @Override
    public double getAbsoluteHeight()
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// A Type0 font has no single-byte space code, so PDF word spacing does not apply.
    @Override
    public boolean getIsWordSpacingSupported()
    {
        return false;
    }

    @Override
    public byte[] convertString(EncodingLookup encoding, String text, double[] offsets, boolean kerning)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
