package com.evnotor.pdf4java.graphics.text.layout.shaping;

/// The glyphs being shaped, in logical order.
public class GlyphBuffer
{
    private final GlyphInfo[] infos;

    private final int length;

    private final GlyphBufferProperties properties = new GlyphBufferProperties();

    public GlyphBuffer(GlyphInfo[] infos, int length)
    {
        this.infos = infos;
        this.length = length;
    }

    public GlyphInfo[] getInfos()
    {
        return infos;
    }

    /// Returns the number of glyphs.
    public int getLength()
    {
        return length;
    }

    public GlyphBufferProperties getProperties()
    {
        return properties;
    }

    /// Returns the index after the syllable that starts at start.
    public int nextSyllable(int start)
    {
        if (start >= length)
        {
            return start;
        }
        byte syllable = infos[start].getSyllable();
        int i = start + 1;
        while (i < length && infos[i].getSyllable() == syllable)
        {
            i++;
        }
        return i;
    }

    /// Merges the clusters of the glyphs start to end (exclusive) into one.
    public void mergeClusters(int start, int end)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Merges the clusters of the glyphs start to end (exclusive) into one, for glyphs that
    /// moved out of their cluster.
    public void mergeOutClusters(int start, int end)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
