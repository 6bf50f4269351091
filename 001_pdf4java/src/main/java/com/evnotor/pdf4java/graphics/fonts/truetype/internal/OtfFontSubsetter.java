package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;

import java.util.HashMap;

/// Writes the font program of an OtfFont that holds only the glyphs used.
public class OtfFontSubsetter
{
    private OtfFont font;

    private HashMap<Integer, int[]> usedGlyphs;

    private boolean allowFontSubsetting = true;

    private PDFBlockStream additionalData;

    /// Creates a subsetter of the font for the used glyphs (glyph id to the code points it
    /// shows).
    public OtfFontSubsetter(OtfFont font, HashMap<Integer, int[]> usedGlyphs)
    {
        this.font = font;
        this.usedGlyphs = usedGlyphs;
    }

    /// Indicates if a subset may be written; false writes the whole font.
    public boolean getAllowFontSubsetting()
    {
        return allowFontSubsetting;
    }

    public void setAllowFontSubsetting(boolean value)
    {
        allowFontSubsetting = value;
    }

    /// Returns the data written besides the font program (the CIDSet), or null.
    public PDFBlockStream getAdditionalData()
    {
        return additionalData;
    }

    /// Writes the font program.
    public PDFBlockStream createSubset()
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
