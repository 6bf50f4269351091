package com.evnotor.pdf4java.content.text;

import java.util.ArrayList;

/// The glyphs of a text run; a view of the list it is made from, not a copy.
public class PDFTextGlyphCollection
{
    private final ArrayList<PDFTextGlyph> glyphs;

    public PDFTextGlyphCollection(ArrayList<PDFTextGlyph> glyphs)
    {
        this.glyphs = glyphs;
    }

    public PDFTextGlyph get(int index)
    {
        return glyphs.get(index);
    }

    public int size()
    {
        return glyphs.size();
    }

    public boolean isEmpty()
    {
        return glyphs.isEmpty();
    }

    public void insertGlyph(int index, PDFTextGlyph glyph)
    {
        glyphs.add(index, glyph);
    }

    public void removeGlyphAt(int index)
    {
        glyphs.remove(index);
    }
}
