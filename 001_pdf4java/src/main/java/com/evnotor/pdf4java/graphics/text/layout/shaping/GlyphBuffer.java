package com.evnotor.pdf4java.graphics.text.layout.shaping;

import java.util.Arrays;

/// The glyphs being shaped, in logical order.
public class GlyphBuffer
{
    private GlyphInfo[] infos;

    private int length;

    private final GlyphBufferProperties properties = new GlyphBufferProperties();

    public GlyphBuffer(GlyphInfo[] infos, int length)
    {
        this.infos = infos;
        this.length = length;
    }

    /// Creates a buffer of glyphs, each its own cluster; -1 stands for a missing glyph.
    public GlyphBuffer(int[] glyphs)
    {
        this(new GlyphInfo[glyphs.length], glyphs.length);
        for (int i = 0; i < glyphs.length; i++)
        {
            infos[i] = new GlyphInfo(glyphs[i], 0);
            infos[i].setCluster(i);
        }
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

    /// Returns the glyph ids.
    public int[] getGlyphs()
    {
        int[] glyphs = new int[length];
        for (int i = 0; i < length; i++)
        {
            glyphs[i] = infos[i].getGlyph();
        }
        return glyphs;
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
        if (end - start < 2)
        {
            return;
        }
        int cluster = Integer.MAX_VALUE;
        for (int i = start; i < end; i++)
        {
            cluster = Math.min(cluster, infos[i].getCluster());
        }
        // neighbours of the same cluster join too, so a cluster stays one run of glyphs
        while (end < length && infos[end].getCluster() == infos[end - 1].getCluster())
        {
            end++;
        }
        while (start > 0 && infos[start - 1].getCluster() == infos[start].getCluster())
        {
            start--;
        }
        for (int i = start; i < end; i++)
        {
            infos[i].setCluster(cluster);
        }
    }

    /// Merges the clusters of the glyphs start to end (exclusive) into one, for glyphs that
    /// moved out of their cluster.
    public void mergeOutClusters(int start, int end)
    {
        mergeClusters(start, end);
    }

    /// Inserts a glyph info at index.
    public void insert(int index, GlyphInfo info)
    {
        if (length == infos.length)
        {
            infos = Arrays.copyOf(infos, length * 2 + 4);
        }
        System.arraycopy(infos, index, infos, index + 1, length - index);
        infos[index] = info;
        length++;
    }

    /// Removes the glyph at index.
    public void remove(int index)
    {
        System.arraycopy(infos, index + 1, infos, index, length - index - 1);
        length--;
    }

    /// Replaces the glyph at index with several (none deletes it); the first takes the
    /// characters, the others copy the rest of its info.
    public void replace(int index, int[] glyphs)
    {
        GlyphInfo info = infos[index];
        if (glyphs.length == 0)
        {
            remove(index);
            return;
        }
        info.setGlyph(glyphs[0]);
        for (int i = 1; i < glyphs.length; i++)
        {
            GlyphInfo copy = new GlyphInfo(info);
            copy.setGlyph(glyphs[i]);
            copy.setChars(new int[0]);
            insert(index + i, copy);
        }
    }

    /// Forms a ligature: the glyph at positions[0] becomes the ligature with the characters of
    /// all components, and the other components (ascending positions) go away.
    public void ligate(int[] positions, int glyph)
    {
        GlyphInfo first = infos[positions[0]];
        int[] chars = first.getChars();
        for (int k = 1; k < positions.length; k++)
        {
            int[] more = infos[positions[k]].getChars();
            int[] all = Arrays.copyOf(chars, chars.length + more.length);
            System.arraycopy(more, 0, all, chars.length, more.length);
            chars = all;
        }
        mergeClusters(positions[0], positions[positions.length - 1] + 1);
        first.setGlyph(glyph);
        first.setChars(chars);
        for (int k = positions.length - 1; k > 0; k--)
        {
            remove(positions[k]);
        }
    }
}
