/*
 * Wraps a fontbox TrueType or OpenType font for rendering. The constructor tries to build a Java2D
 * font from the raw bytes, mirrors each cmap subtable's platform and encoding IDs into a record
 * table, and looks for a Unicode cmap. loadCmap picks a record through setCmapTable, and
 * getGlyphId maps codes through the subtable at that record's index. Outlines come from Java2D
 * when it accepted the bytes, else from fontbox's CFF or glyf data. Outlines and advances are in
 * em units. Any failure gives a null outline, a zero advance or glyph 0.
 */
package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.encodings.internal.PDFAdobeGlyphList;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfCmapEncodingRecordTable;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.GlyphData;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/// A TrueType or OpenType program (read by fontbox). Java2D draws the outlines of the programs
/// it accepts; fontbox those of the rest (PDF subsets often lack tables Java2D wants).
public class OpenTypeFont extends FontProgram
{
    /**
     * One context for every instance, with an identity transform, antialiasing and fractional
     * metrics, used to build the Java2D glyph vectors.
     */
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    protected final org.apache.fontbox.ttf.TrueTypeFont font;
    /**
     * A head value of zero or less becomes 1000, so the divisions below never divide by zero.
     */
    private final double unitsPerEm;
    /**
     * Null when Java2D rejected the bytes. Its size equals unitsPerEm, so its outlines come out in
     * font units.
     */
    private final Font awtFont;
    /**
     * Parallel to tables: tables[i] describes subtables[i], and getGlyphId relies on that shared
     * index.
     */
    private final CmapSubtable[] subtables;
    private final OtfCmapEncodingRecordTable[] tables;
    /**
     * Stays null when fontbox finds no Unicode cmap, which turns off the name-to-Unicode fallback
     * in getGlyphIdByName.
     */
    private CmapLookup unicode;

    public OpenTypeFont(org.apache.fontbox.ttf.TrueTypeFont font, byte[] data, boolean embedded) throws IOException
    {
        super(embedded);
        this.font = font;
        // For example, with 2048 units per em a 1229-unit advance becomes 1229 / 2048, about 0.6
        // em.
        unitsPerEm = font.getUnitsPerEm() > 0 ? font.getUnitsPerEm() : 1000;
        Font f = null;
        try
        {
            f = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)).deriveFont((float) unitsPerEm);
        }
        catch (Exception e)
        {
            // Java2D refuses the program: fontbox draws it
        }
        awtFont = f;
        // A font without a cmap leaves both arrays empty, so loadCmap selects nothing and
        // getGlyphId returns 0.
        subtables = font.getCmap() != null ? font.getCmap().getCmaps() : new CmapSubtable[0];
        tables = new OtfCmapEncodingRecordTable[subtables.length];
        for (int i = 0; i < tables.length; i++)
        {
            tables[i] = new OtfCmapEncodingRecordTable();
            tables[i].setPlatformID(subtables[i].getPlatformId());
            tables[i].setEncodingID(subtables[i].getPlatformEncodingId());
        }
        try
        {
            unicode = font.getUnicodeCmapLookup(false);
        }
        catch (IOException | RuntimeException e)
        {
            // a subset without a Unicode cmap: glyphs are found by code or post name only
        }
    }

    /// TRUETYPE, or CFF for OpenType outlines in a CFF table.
    public FontType getOutlineType()
    {
        // Only fontbox's OpenType class can hold PostScript outlines, so the cast runs only after
        // the instanceof check passes.
        return font instanceof org.apache.fontbox.ttf.OpenTypeFont && ((org.apache.fontbox.ttf.OpenTypeFont) font).isPostScript()
                ? FontType.CFF : FontType.TRUETYPE;
    }

    @Override
    public FontType getFontType()
    {
        return getOutlineType();
    }

    @Override
    public String getFontName()
    {
        try
        {
            return font.getName();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public OtfCmapEncodingRecordTable[] getCmapTables()
    {
        return tables;
    }

    @Override
    public void loadCmap()
    {
        // Platform 0 with any encoding, or platform 3 with encoding 1 or 10, matches (&& binds
        // before ||). Each match replaces the previous one, so the last matching subtable stays
        // selected.
        for (OtfCmapEncodingRecordTable t : tables)
            if (t.getPlatformID() == 0 || t.getPlatformID() == 3 && (t.getEncodingID() == 1 || t.getEncodingID() == 10))
                setCmapTable(t);
    }

    /// The glyph of a code in the selected cmap subtable (a symbol subtable also at 0xF000 + code).
    @Override
    public int getGlyphId(int code)
    {
        // The selected record is found by identity, and its index picks the fontbox subtable to
        // map the code.
        for (int i = 0; i < tables.length; i++)
            if (tables[i] == getCmapTable())
            {
                int gid = subtables[i].getGlyphId(code);
                // A (3,0) symbol subtable with no glyph for the code retries the low byte in pages
                // 0xF000, 0xF100 and 0xF200. Code 0x41 tries 0xF041, then 0xF141, then 0xF241,
                // stopping at the first nonzero glyph.
                for (int page = 0xF000; gid == 0 && tables[i].getPlatformID() == 3 && tables[i].getEncodingID() == 0 && page <= 0xF200; page += 0x100)
                    gid = subtables[i].getGlyphId(page | code & 0xFF);
                return gid;
            }
        // With no cmap selected, every code maps to glyph 0.
        return 0;
    }

    /// The glyph of a name, by the post table or by the name's Unicode value.
    @Override
    public int getGlyphIdByName(String name)
    {
        try
        {
            int gid = font.nameToGID(name);
            int code = PDFAdobeGlyphList.lookupGlyphCode(name);
            // The post table wins. The Unicode cmap is used only when post gives 0, the glyph list
            // knows the name, and a Unicode cmap exists.
            return gid == 0 && code > 0 && unicode != null ? unicode.getGlyphId(code) : gid;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    @Override
    protected Shape getOutline(int gid)
    {
        // Scales font units down to em units: with 1000 units per em, a point at 500 lands at 0.5.
        AffineTransform toEm = AffineTransform.getScaleInstance(1 / unitsPerEm, 1 / unitsPerEm);
        try
        {
            if (awtFont != null)
            {
                // Java2D outlines have y pointing down, so they are flipped to the y-up space that
                // Glyph uses.
                toEm.scale(1, -1);
                return toEm.createTransformedShape(awtFont.createGlyphVector(CONTEXT, new int[] { gid }).getGlyphOutline(0));
            }
            if (getOutlineType() == FontType.CFF)
                return CffFont.outline(((org.apache.fontbox.ttf.OpenTypeFont) font).getCFF().getFont(), gid);
            // Fontbox glyf paths are y-up already, so only the em scale is applied.
            GlyphData glyph = font.getGlyph().getGlyph(gid);
            return glyph != null ? toEm.createTransformedShape(glyph.getPath()) : null;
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
            // The fontbox advance in font units divided by unitsPerEm. A read error gives 0.
            return font.getAdvanceWidth(gid) / unitsPerEm;
        }
        catch (IOException e)
        {
            return 0;
        }
    }
}
