/*
 * Numbers the glyphs of a fontbox Type 1 font by list position: .notdef first, then the
 * CharStrings names in the dictionary's key order, with a reverse map for lookups by name.
 * Outlines and widths turn a glyph index back into its name, clamped to the list, and pass it
 * through the font's FontMatrix. The built-in encoding is exposed as a 256-entry code-to-name
 * array.
 */
package com.evnotor.pdf4java.render.font;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// A Type 1 program (FontFile, read by fontbox). Its glyphs are numbered in the order of its
/// CharStrings, .notdef first.
public class Type1Font extends FontProgram implements BuiltinEncodingFont
{
    private final org.apache.fontbox.type1.Type1Font font;
    /**
     * Index to glyph name. Index 0 is always .notdef.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    /**
     * The inverse of names, filled once in the constructor.
     */
    private final HashMap<String, Integer> ids = new HashMap<String, Integer>();

    public Type1Font(org.apache.fontbox.type1.Type1Font font)
    {
        super(true);
        this.font = font;
        // .notdef takes index 0 even when CharStrings lacks it, so the 0 returned for unknown
        // names points at it.
        names.add(".notdef");
        for (String name : font.getCharStringsDict().keySet())
            if (!name.equals(".notdef"))
                names.add(name);
        for (int i = 0; i < names.size(); i++)
            ids.put(names.get(i), i);
    }

    @Override
    public FontType getFontType()
    {
        return FontType.TYPE1;
    }

    @Override
    public String getFontName()
    {
        return font.getFontName();
    }

    @Override
    public int getGlyphIdByName(String name)
    {
        return ids.getOrDefault(name, 0);
    }

    public String[] getBuiltinEncoding()
    {
        // Codes the encoding leaves out stay null. Keys outside 0..255 are skipped.
        String[] result = new String[256];
        if (font.getEncoding() != null)
            for (Map.Entry<Integer, String> e : font.getEncoding().getCodeToNameMap().entrySet())
                if (e.getKey() >= 0 && e.getKey() < 256)
                    result[e.getKey()] = e.getValue();
        return result;
    }

    @Override
    protected Shape getOutline(int gid)
    {
        try
        {
            // The index is clamped: -3 becomes 0 (.notdef), and anything past the end becomes the
            // last name. An empty path or a read error gives null.
            return matrix().createTransformedShape(font.getPath(names.get(Math.max(0, Math.min(gid, names.size() - 1)))));
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    @Override
    protected double getAdvance(int gid)
    {
        try
        {
            // Only scaleX is applied, so a width of 500 with a 0.001 matrix gives an advance of
            // 0.5 em.
            return font.getWidth(names.get(Math.max(0, Math.min(gid, names.size() - 1)))) * matrix().getScaleX();
        }
        catch (IOException | RuntimeException e)
        {
            return 0;
        }
    }

    private AffineTransform matrix()
    {
        // Only the first four matrix entries are used; the translation is dropped.
        List<Number> m = font.getFontMatrix();
        return new AffineTransform(m.get(0).doubleValue(), m.get(1).doubleValue(), m.get(2).doubleValue(), m.get(3).doubleValue(), 0, 0);
    }
}
