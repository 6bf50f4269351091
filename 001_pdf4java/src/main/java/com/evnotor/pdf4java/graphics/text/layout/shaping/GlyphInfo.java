package com.evnotor.pdf4java.graphics.text.layout.shaping;

/// A glyph of a glyph buffer with its shaping properties.
public class GlyphInfo
{
    private int glyph;

    private int category;

    private int mask;

    private byte position;

    private byte syllable;

    public GlyphInfo(int glyph, int category)
    {
        this.glyph = glyph;
        this.category = category;
    }

    /// Returns the glyph id.
    public int getGlyph()
    {
        return glyph;
    }

    /// Returns the shaping category of the character (script specific).
    public int getCategory()
    {
        return category;
    }

    /// Returns the feature mask: the features applied to the glyph.
    public int getMask()
    {
        return mask;
    }

    public void setMask(int value)
    {
        mask = value;
    }

    /// Returns the position class of the glyph in its syllable.
    public byte getPosition()
    {
        return position;
    }

    public void setPosition(byte value)
    {
        position = value;
    }

    /// Returns the syllable: serial number in the high 4 bits, syllable type in the low 4 bits.
    public byte getSyllable()
    {
        return syllable;
    }

    public void setSyllable(byte value)
    {
        syllable = value;
    }
}
