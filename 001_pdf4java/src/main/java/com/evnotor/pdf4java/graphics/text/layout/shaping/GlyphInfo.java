package com.evnotor.pdf4java.graphics.text.layout.shaping;

/// A glyph of a glyph buffer with its shaping properties.
public class GlyphInfo
{
    private int glyph;

    private int category;

    private int mask;

    private byte position;

    private byte syllable;

    private int cluster;

    private int[] chars = new int[0];

    public GlyphInfo(int glyph, int category)
    {
        this.glyph = glyph;
        this.category = category;
    }

    /// Creates a copy of a glyph info.
    public GlyphInfo(GlyphInfo other)
    {
        this(other.glyph, other.category);
        mask = other.mask;
        position = other.position;
        syllable = other.syllable;
        cluster = other.cluster;
        chars = other.chars;
    }

    /// Returns the glyph id.
    public int getGlyph()
    {
        return glyph;
    }

    public void setGlyph(int value)
    {
        glyph = value;
    }

    /// Returns the index of the first character of the glyph's cluster in the text.
    public int getCluster()
    {
        return cluster;
    }

    public void setCluster(int value)
    {
        cluster = value;
    }

    /// Returns the code points the glyph shows (all components for a ligature).
    public int[] getChars()
    {
        return chars;
    }

    public void setChars(int[] value)
    {
        chars = value;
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
