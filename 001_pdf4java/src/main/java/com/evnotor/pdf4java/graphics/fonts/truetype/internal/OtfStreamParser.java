/*
 * Parses a TrueType or OpenType font, alone or picked out of a 'ttcf' collection, into an OtfFont.
 * loadFont reads the whole stream, walks the table directory and copies out each table that
 * requiredTableTags allows. It then decodes head, hhea and maxp before hmtx, which needs the em
 * size and glyph counts, followed by the optional cmap, name, OS/2, post, kern and layout tables.
 * Each table keeps its raw bytes through add, and tables without a decoder are stored as plain
 * OtfTable. Multi-byte values come from the big-endian readers of OtfTable.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFontFeatures;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.s16;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.s32;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.u16;

/// Reads a TrueType/OpenType font file (or one font of a collection) into an OtfFont.
public class OtfStreamParser
{
    /**
     * Each tag is the table's four ASCII letters packed big-endian, the same form in which tags
     * are read from the table directory; SystemFontLocator reuses HEAD and NAME.
     */
    static final int HEAD = 0x68656164, HHEA = 0x68686561, HMTX = 0x686D7478, MAXP = 0x6D617870, CMAP = 0x636D6170,
        NAME = 0x6E616D65, OS2 = 0x4F532F32, POST = 0x706F7374, KERN = 0x6B65726E, GSUB = 0x47535542,
        GDEF = 0x47444546, GPOS = 0x47504F53, GLYF = 0x676C7966, LOCA = 0x6C6F6361;

    private Stream input;

    private int ttcIndex;

    /**
     * Null keeps every table; otherwise tables with other tags are dropped before any decoding.
     */
    private int[] requiredTableTags;

    /// Creates a parser of the font at ttcIndex in the stream; requiredTableTags (null = all)
    /// are the tables to load.
    public OtfStreamParser(Stream input, int ttcIndex, int[] requiredTableTags)
    {
        this.input = input;
        this.ttcIndex = ttcIndex;
        this.requiredTableTags = requiredTableTags;
    }

    /// Loads the font as it is (a FontFile2 program of a document).
    public OtfFont loadFont()
    {
        return loadFont(null, false);
    }

    /// Loads the font to draw text with the given features.
    public OtfFont loadFont(PDFTrueTypeFontFeatures fontFeatures, boolean subset)
    {
        // Directory offsets count from the start of the file, so the fonts of a collection all
        // index into this one array.
        byte[] d = input.readToEnd();
        int start = 0;
        if (d.length >= 12 && s32(d, 0) == 0x74746366)
        {
            // 'ttcf': a collection, whose header lists the offset of each font
            if (ttcIndex < 0 || ttcIndex >= s32(d, 8))
            {
                throw new PDFException("No font " + ttcIndex + " in the font collection.");
            }
            // The collection header keeps the font count at byte 8 and one 32-bit offset per font
            // from byte 12, so font 1 has its offset at byte 16.
            start = s32(d, 12 + 4 * ttcIndex);
        }
        // The 12-byte offset table must fit; numTables sits at byte 4 of it.
        if (d.length < start + 12)
        {
            throw new PDFException("Not a TrueType or OpenType font.");
        }
        HashMap<Integer, byte[]> raw = new HashMap<>();
        int numTables = u16(d, start + 4);
        for (int i = 0; i < numTables; i++)
        {
            // Each 16-byte record holds tag, checksum, offset and length; the checksum is not
            // used.
            int rec = start + 12 + 16 * i;
            int tag = s32(d, rec);
            int offset = s32(d, rec + 8);
            int length = s32(d, rec + 12);
            // The long sum keeps a huge offset plus length from wrapping below d.length and
            // passing the bounds test.
            if (isRequired(tag) && offset >= 0 && length >= 0 && (long) offset + length <= d.length)
            {
                byte[] t = new byte[length];
                System.arraycopy(d, offset, t, 0, length);
                raw.put(tag, t);
            }
        }
        // The check runs after filtering, so a requiredTableTags list has to include these four
        // tables.
        if (!raw.containsKey(HEAD) || !raw.containsKey(MAXP) || !raw.containsKey(HHEA) || !raw.containsKey(HMTX))
        {
            throw new PDFException("The font lacks one of the head, hhea, hmtx and maxp tables.");
        }
        OtfFont font = new OtfFont();
        // head, hhea and maxp first: hmtx needs the units per em and the glyph counts
        OtfHeadTable head = new OtfHeadTable();
        byte[] h = raw.get(HEAD);
        // unitsPerEm sits at byte 18, the bounding box at bytes 36 to 42 and macStyle at byte 44.
        head.setUnitsPerEm(u16(h, 18));
        head.setXMin(s16(h, 36));
        head.setYMin(s16(h, 38));
        head.setXMax(s16(h, 40));
        head.setYMax(s16(h, 42));
        head.setMacStyle(u16(h, 44));
        font.setHeadTable(add(font, head, HEAD, h));
        OtfHheaTable hhea = new OtfHheaTable();
        h = raw.get(HHEA);
        hhea.setAscender(s16(h, 4));
        hhea.setDescender(s16(h, 6));
        font.setHheaTable(add(font, hhea, HHEA, h));
        font.setMaxpTable(add(font, new OtfMaxpTable(), MAXP, raw.get(MAXP)));
        // numGlyphs is at byte 4 of 'maxp'.
        int numGlyphs = u16(raw.get(MAXP), 4);
        // h still holds the hhea bytes here, whose byte 34 is numberOfHMetrics.
        font.setHmtxTable(add(font, readHmtx(raw.get(HMTX), u16(h, 34), numGlyphs, head.getUnitsPerEm()), HMTX, raw.get(HMTX)));
        if (raw.containsKey(CMAP))
        {
            font.setCmapTable(add(font, readCmap(raw.get(CMAP)), CMAP, raw.get(CMAP)));
        }
        if (raw.containsKey(NAME))
        {
            OtfNameTable name = new OtfNameTable();
            name.setFontName(readPostScriptName(raw.get(NAME)));
            add(font, name, NAME, raw.get(NAME));
        }
        if (raw.containsKey(OS2))
        {
            font.setOs2Table(add(font, readOs2(raw.get(OS2)), OS2, raw.get(OS2)));
        }
        if (raw.containsKey(POST))
        {
            OtfPostTable post = new OtfPostTable();
            byte[] p = raw.get(POST);
            // The angle is a 16.16 fixed value: 0xFFF40000 gives -12.0 degrees.
            post.setItalicAngle(s32(p, 4) / 65536.0);
            post.setIsFixedPitch(s32(p, 12));
            font.setPostTable(add(font, post, POST, p));
        }
        if (raw.containsKey(KERN))
        {
            font.setKernTable(add(font, readKern(raw.get(KERN)), KERN, raw.get(KERN)));
        }
        if (raw.containsKey(GSUB))
        {
            font.setGsubTable(add(font, new OtfGsubTable(), GSUB, raw.get(GSUB)));
        }
        if (raw.containsKey(GDEF))
        {
            font.setGdefTable(add(font, new OtfGdefTable(), GDEF, raw.get(GDEF)));
        }
        if (raw.containsKey(GPOS))
        {
            font.setGposTable(add(font, new OtfGposTable(), GPOS, raw.get(GPOS)));
        }
        // Tables without a decoder, such as glyf and loca, are kept as plain OtfTable so their
        // bytes stay available.
        for (Integer tag : raw.keySet())
        {
            if (font.getFontTable(tag) == null)
            {
                add(font, new OtfTable(), tag, raw.get(tag));
            }
        }
        // GSUB is linked to GDEF only here, once both tables exist, whatever their order above.
        if (font.getGsubTable() != null)
        {
            font.getGsubTable().setGdef(font.getGdefTable());
        }
        // an OS/2 table before version 2 has no cap height: the top of the H stands in
        int[] capital = raw.containsKey(OS2) && u16(raw.get(OS2), 0) < 2 ? GlyphOutlines.glyphRange(font, font.convertCodePointToGlyphIndex('H', null)) : null;
        // The glyph range must span at least a 10-byte glyph header; the signed value at byte 8 of
        // it, the glyph's yMax in the glyf layout, becomes the cap height.
        if (capital != null && capital[1] - capital[0] >= 10)
        {
            font.getOs2Table().setCapHeight(s16(raw.get(GLYF), capital[0] + 8));
        }
        font.setFontFeatures(fontFeatures);
        font.loadWinAnsiGlyphWidths();
        return font;
    }

    private boolean isRequired(int tag)
    {
        if (requiredTableTags == null)
        {
            return true;
        }
        for (int t : requiredTableTags)
        {
            if (t == tag)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the table with its own type, so callers can pass it straight to the font's typed
     * setter.
     */
    private static <T extends OtfTable> T add(OtfFont font, T table, int tag, byte[] data)
    {
        table.setTag(tag);
        table.setData(data);
        font.getFontTables().put(tag, table);
        return table;
    }

    private static OtfHmtxTable readHmtx(byte[] d, int numberOfHMetrics, int numGlyphs, int unitsPerEm)
    {
        // The array covers every glyph even when hmtx has fewer long metrics than maxp counts
        // glyphs.
        int[] advances = new int[Math.max(numGlyphs, numberOfHMetrics)];
        int[] widths = new int[advances.length];
        for (int i = 0; i < advances.length; i++)
        {
            // Each long metric is 4 bytes (advance, then side bearing); glyphs past the last one
            // repeat its advance.
            int m = Math.min(i, numberOfHMetrics - 1);
            advances[i] = 4 * m + 1 < d.length ? u16(d, 4 * m) : 0;
            // With 2048 units per em, an advance of 1229 gives 1229 * 1000 / 2048 = 600.09,
            // rounded to 600.
            widths[i] = (int) Math.round(advances[i] * 1000.0 / unitsPerEm);
        }
        OtfHmtxTable hmtx = new OtfHmtxTable();
        hmtx.setAdvanceWidths(advances);
        hmtx.setWidths(widths);
        return hmtx;
    }

    private static OtfCmapTable readCmap(byte[] d)
    {
        OtfCmapTable cmap = new OtfCmapTable();
        // The encoding record count is at byte 2, and 8-byte records follow from byte 4.
        int n = u16(d, 2);
        for (int i = 0; i < n; i++)
        {
            OtfCmapEncodingRecordTable record = new OtfCmapEncodingRecordTable();
            record.setPlatformID(u16(d, 4 + 8 * i));
            record.setEncodingID(u16(d, 6 + 8 * i));
            // The subtable offset counts from the start of the cmap table.
            readCmapSubtable(d, s32(d, 8 + 8 * i), record.getEncodingMap());
            cmap.getEncodingRecords().add(record);
        }
        return cmap;
    }

    /// Reads the formats 0, 4, 6 and 12 (and 10, 13 as 12 would be no gain: skipped).
    private static void readCmapSubtable(byte[] d, int o, HashMap<Integer, Integer> map)
    {
        switch (u16(d, o))
        {
            case 0:
                // Format 0 maps codes 0 to 255 through a byte array that starts at byte 6.
                for (int c = 0; c < 256; c++)
                {
                    map.put(c, d[o + 6 + c] & 0xFF);
                }
                break;
            case 4:
                int segX2 = u16(d, o + 6);
                // Format 4 stores four parallel arrays of segX2 bytes each, with a 2-byte pad
                // after the end codes.
                int ends = o + 14, starts = ends + segX2 + 2, deltas = starts + segX2, rangeOffsets = deltas + segX2;
                for (int s = 0; s < segX2; s += 2)
                {
                    int end = u16(d, ends + s), delta = u16(d, deltas + s), ro = u16(d, rangeOffsets + s);
                    // The 0xFFFF code of the closing segment is never mapped.
                    for (int c = u16(d, starts + s); c <= end && c != 0xFFFF; c++)
                    {
                        int g;
                        if (ro == 0)
                        {
                            // The delta adds modulo 65536: code 65 with delta 0xFFE3 gives (65 +
                            // 65507) & 0xFFFF = 36.
                            g = (c + delta) & 0xFFFF;
                        }
                        else
                        {
                            // A range offset counts in bytes from its own slot in the
                            // idRangeOffset array to the glyph entry for the code.
                            int gi = rangeOffsets + s + ro + 2 * (c - u16(d, starts + s));
                            g = gi + 1 < d.length ? u16(d, gi) : 0;
                            g = g == 0 ? 0 : (g + delta) & 0xFFFF;
                        }
                        // Codes that resolve to glyph 0 get no entry.
                        if (g != 0)
                        {
                            map.put(c, g);
                        }
                    }
                }
                break;
            case 6:
                // Format 6 covers count codes from first, with one 16-bit glyph each from byte 10.
                int first = u16(d, o + 6), count = u16(d, o + 8);
                for (int c = 0; c < count; c++)
                {
                    map.put(first + c, u16(d, o + 10 + 2 * c));
                }
                break;
            case 12:
                // Format 12 keeps its group count at byte 12 and 12-byte groups from byte 16.
                int groups = s32(d, o + 12);
                for (int gr = 0; gr < groups; gr++)
                {
                    int p = o + 16 + 12 * gr;
                    int startChar = s32(d, p), endChar = s32(d, p + 4), glyph = s32(d, p + 8);
                    // The 0x10FFFF cap stops a group from running past the Unicode range.
                    for (int c = startChar; c <= endChar && c <= 0x10FFFF; c++)
                    {
                        map.put(c, glyph + c - startChar);
                    }
                }
                break;
            default:
        }
    }

    /// Returns the PostScript name (name id 6), or the full name (4) without spaces.
    private static String readPostScriptName(byte[] d)
    {
        // The full name is the fallback when there is no PostScript name.
        String name = readName(d, 6);
        name = name != null ? name : readName(d, 4);
        return name != null ? name.replace(" ", "") : null;
    }

    /// Returns the first name of the id in a name table (Unicode, Macintosh or Windows
    /// platform), or null.
    static String readName(byte[] d, int nameId)
    {
        for (int i = 0; i < u16(d, 2); i++)
        {
            int r = 6 + 12 * i;
            // Each 12-byte record from byte 6 holds platform, encoding, language, name id, length
            // and offset; the offset counts from the string storage start at byte 4.
            int platform = u16(d, r), length = u16(d, r + 8), offset = u16(d, 4) + u16(d, r + 10);
            // Platform 2 and platforms above 3 are skipped, and so is a string that would run past
            // the table.
            if (u16(d, r + 6) == nameId && offset + length <= d.length && platform <= 3 && platform != 2)
            {
                // Macintosh strings are decoded as ISO-8859-1, while Unicode and Windows strings
                // are decoded as UTF-16BE.
                return new String(d, offset, length, platform == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
            }
        }
        return null;
    }

    private static OtfOS2Table readOs2(byte[] d)
    {
        OtfOS2Table os2 = new OtfOS2Table();
        // sTypoAscender, sTypoDescender and sTypoLineGap are at bytes 68, 70 and 72.
        os2.setSTypoAscender(s16(d, 68));
        os2.setSTypoDescender(s16(d, 70));
        os2.setTypoLeading(s16(d, 72));
        // the cap height is there from version 2 on; before, 70% of the ascender stands in
        // unless the font has an H (loadFont)
        os2.setCapHeight(u16(d, 0) >= 2 && d.length >= 90 ? s16(d, 88) : (short) (s16(d, 68) * 7 / 10));
        return os2;
    }

    /// Reads the horizontal pair tables (format 0) of a version 0 'kern' table.
    private static OtfKernTable readKern(byte[] d)
    {
        ArrayList<OtfKernSubtable> subtables = new ArrayList<>();
        // A table whose version is not 0 yields no subtables.
        int n = u16(d, 0) == 0 ? u16(d, 2) : 0;
        int o = 4;
        for (int i = 0; i < n && o + 6 <= d.length; i++)
        {
            // Each subtable header holds version, length and coverage; length moves o on to the
            // next subtable.
            int length = u16(d, o + 2), coverage = u16(d, o + 4);
            // format 0, horizontal, kerning values (not minimum), not cross-stream
            if ((coverage & 0xFF07) == 1)
            {
                OtfKernSubtable sub = new OtfKernSubtable();
                int pairs = u16(d, o + 6);
                // Pairs start at byte 14, after nPairs and three search fields; the loop stops
                // once a 6-byte pair would not fit.
                for (int p = 0; p < pairs && o + 20 + 6 * p <= d.length; p++)
                {
                    int r = o + 14 + 6 * p;
                    // Left glyph 3 and right glyph 7 give the key 0x00030007.
                    sub.getKernPairs().put((u16(d, r) << 16) | u16(d, r + 2), s16(d, r + 4));
                }
                subtables.add(sub);
            }
            o += length;
        }
        OtfKernTable kern = new OtfKernTable();
        kern.setSubtables(subtables.toArray(new OtfKernSubtable[0]));
        return kern;
    }
}
