/*
 * Wraps a fontbox CFF font as a FontProgram. Glyph names resolve to indices only for non-CID
 * fonts. The built-in encoding is built lazily, once, from the font's code-to-name map. Outlines
 * and advances come from Type 2 charstrings scaled by the font matrix, and failures yield null or
 * 0 rather than exceptions.
 */
package com.evnotor.pdf4java.render.font;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/// A bare CFF program (FontFile3 /Type1C or /CIDFontType0C, read by fontbox); a CID-keyed one
/// takes CIDs where glyph indices are asked.
public class CffFont extends FontProgram implements BuiltinEncodingFont
{
    private final CFFFont font;
    private String[] builtin;

    public CffFont(CFFFont font)
    {
        // Always marked embedded, so createGlyph keeps the program's own widths (its stretch
        // factor stays 1).
        super(true);
        this.font = font;
    }

    @Override
    public FontType getFontType()
    {
        return FontType.CFF;
    }

    @Override
    public String getFontName()
    {
        return font.getName();
    }

    @Override
    public int getGlyphIdByName(String name)
    {
        // A CID-keyed font has no glyph names, so every name gives glyph 0 there.
        return font instanceof CFFType1Font ? ((CFFType1Font) font).nameToGID(name) : 0;
    }

    public String[] getBuiltinEncoding()
    {
        // Cached after the first call; codes outside 0..255 are skipped, unnamed codes stay null,
        // and a CID-keyed font gets all nulls.
        if (builtin == null)
        {
            builtin = new String[256];
            if (font instanceof CFFType1Font && ((CFFType1Font) font).getEncoding() != null)
                for (Map.Entry<Integer, String> e : ((CFFType1Font) font).getEncoding().getCodeToNameMap().entrySet())
                    if (e.getKey() >= 0 && e.getKey() < 256)
                        builtin[e.getKey()] = e.getValue();
        }
        return builtin;
    }

    @Override
    protected Shape getOutline(int gid)
    {
        return outline(font, gid);
    }

    @Override
    protected double getAdvance(int gid)
    {
        try
        {
            // Charstring width times the matrix x scale: width 500 with 0.001 gives 0.5, half the
            // font size.
            return charString(font, gid).getWidth() * font.getFontMatrix().get(0).doubleValue();
        }
        catch (IOException | RuntimeException e)
        {
            return 0;
        }
    }

    private static Type2CharString charString(CFFFont font, int gid) throws IOException
    {
        // For a CID-keyed font the index passed is taken as a CID.
        return font instanceof CFFCIDFont ? ((CFFCIDFont) font).getType2CharString(gid) : font.getType2CharString(gid);
    }

    /// The outline of a glyph (a CID for a CID-keyed font) in text space units.
    static Shape outline(CFFFont font, int gid)
    {
        try
        {
            List<Number> m = font.getFontMatrix();
            // Only the first four matrix entries are applied; the translation is set to 0.
            return new AffineTransform(m.get(0).doubleValue(), m.get(1).doubleValue(), m.get(2).doubleValue(),
                    m.get(3).doubleValue(), 0, 0).createTransformedShape(charString(font, gid).getPath());
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }
}
