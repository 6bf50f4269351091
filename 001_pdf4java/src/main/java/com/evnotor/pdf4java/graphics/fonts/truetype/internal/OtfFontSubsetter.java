package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.tag;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.u16;

/// Writes the font program of an OtfFont that holds only the glyphs used. Glyph ids stay as
/// they are (the composite font's CIDs are glyph ids); unused glyphs become empty.
public class OtfFontSubsetter
{
    /// The tables a subset keeps (cmap and post are rebuilt, loca and glyf rewritten).
    private static final String[] SUBSET_TABLES = { "OS/2", "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "post", "prep" };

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
        OtfTable os2 = font.getFontTable(OtfStreamParser.OS2);
        // no outlines to cut (CFF) or the font forbids subsetting (fsType bit 8)
        if (font.getFontTable(OtfStreamParser.GLYF) == null || os2 != null && (u16(os2.getData(), 8) & 0x100) != 0)
        {
            allowFontSubsetting = false;
        }
        TreeMap<Integer, byte[]> tables = new TreeMap<>();
        if (!allowFontSubsetting)
        {
            for (Map.Entry<Integer, OtfTable> e : font.getFontTables().entrySet())
            {
                tables.put(e.getKey(), e.getValue().getData());
            }
            return write(tables);
        }
        for (String name : SUBSET_TABLES)
        {
            int tag = tag(name);
            if (font.getFontTable(tag) != null)
            {
                tables.put(tag, font.getFontTable(tag).getData());
            }
        }
        int numGlyphs = u16(font.getMaxpTable().getData(), 4);
        TreeSet<Integer> used = usedGlyphs(numGlyphs);

        // glyf with the used glyphs only, and a long loca
        byte[] glyf = font.getFontTable(OtfStreamParser.GLYF).getData();
        ByteArrayOutputStream newGlyf = new ByteArrayOutputStream();
        byte[] loca = new byte[4 * (numGlyphs + 1)];
        for (int g = 0; g < numGlyphs; g++)
        {
            int[] range = GlyphOutlines.glyphRange(font, g);
            if (used.contains(g) && range != null && range[0] < range[1] && range[1] <= glyf.length)
            {
                newGlyf.write(glyf, range[0], range[1] - range[0]);
                while (newGlyf.size() % 4 != 0)
                {
                    newGlyf.write(0);
                }
            }
            putInt(loca, 4 * g + 4, newGlyf.size());
        }
        tables.put(OtfStreamParser.GLYF, newGlyf.toByteArray());
        tables.put(OtfStreamParser.LOCA, loca);
        byte[] head = tables.get(OtfStreamParser.HEAD).clone();
        head[50] = 0;
        head[51] = 1;
        tables.put(OtfStreamParser.HEAD, head);
        if (tables.containsKey(OtfStreamParser.POST))
        {
            // format 3: the header without glyph names
            byte[] post = new byte[32];
            System.arraycopy(tables.get(OtfStreamParser.POST), 0, post, 0, Math.min(32, tables.get(OtfStreamParser.POST).length));
            putInt(post, 0, 0x00030000);
            tables.put(OtfStreamParser.POST, post);
        }
        if (font.getCmapTable() != null)
        {
            tables.put(OtfStreamParser.CMAP, buildCmap(used));
        }
        if (font.getFontTable(OtfStreamParser.NAME) != null)
        {
            tables.put(OtfStreamParser.NAME, buildName(font.getFontTable(OtfStreamParser.NAME).getData()));
        }
        if (!font.getCompositeFont())
        {
            return write(tables);
        }
        // CIDSet of a composite font: one bit per glyph id, the highest bit first
        byte[] cidSet = new byte[(used.last() + 8) / 8];
        for (int g : used)
        {
            cidSet[g / 8] |= (byte) (0x80 >> (g % 8));
        }
        additionalData = new PDFBlockStream();
        additionalData.write(cidSet, 0, cidSet.length);
        return write(tables);
    }

    /// Returns the used glyphs with the glyphs composite ones are made of, and glyph 0.
    private TreeSet<Integer> usedGlyphs(int numGlyphs)
    {
        TreeSet<Integer> used = new TreeSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>(usedGlyphs.keySet());
        todo.add(0);
        while (!todo.isEmpty())
        {
            int g = todo.pop();
            if (g >= 0 && g < numGlyphs && used.add(g))
            {
                todo.addAll(GlyphOutlines.components(font, g));
            }
        }
        return used;
    }

    /// Builds a cmap with one format 4 subtable, (3,0) for a symbolic font and (3,1) otherwise,
    /// for the used glyphs of the font's own map.
    private byte[] buildCmap(TreeSet<Integer> used)
    {
        OtfCmapEncodingRecordTable source = font.getCmapTable().findEncodingRecord(3, 0);
        int encoding = source != null ? 0 : 1;
        if (source == null)
        {
            source = font.getCmapTable().findEncodingRecord(3, 1);
        }
        TreeMap<Integer, Integer> map = new TreeMap<>();
        if (source != null)
        {
            for (Map.Entry<Integer, Integer> e : source.getEncodingMap().entrySet())
            {
                if (e.getKey() < 0xFFFF && used.contains(e.getValue()))
                {
                    map.put(e.getKey(), e.getValue());
                }
            }
        }
        // one segment per code, plus the closing 0xFFFF segment
        int segments = map.size() + 1;
        byte[] t = new byte[12 + 16 + 8 * segments];
        putShort(t, 2, 1);
        putShort(t, 4, 3);
        putShort(t, 6, encoding);
        putInt(t, 8, 12);
        int o = 12;
        putShort(t, o, 4);
        putShort(t, o + 2, t.length - 12);
        putShort(t, o + 6, 2 * segments);
        int power = Integer.highestOneBit(segments);
        putShort(t, o + 8, 2 * power);
        putShort(t, o + 10, Integer.numberOfTrailingZeros(power));
        putShort(t, o + 12, 2 * segments - 2 * power);
        int ends = o + 14, starts = ends + 2 * segments + 2, deltas = starts + 2 * segments;
        int s = 0;
        for (Map.Entry<Integer, Integer> e : map.entrySet())
        {
            putShort(t, ends + 2 * s, e.getKey());
            putShort(t, starts + 2 * s, e.getKey());
            putShort(t, deltas + 2 * s, e.getValue() - e.getKey());
            s++;
        }
        putShort(t, ends + 2 * s, 0xFFFF);
        putShort(t, starts + 2 * s, 0xFFFF);
        putShort(t, deltas + 2 * s, 1);
        return t;
    }

    /// Builds a name table with the records of the names 1 to 6 only (family to PostScript name).
    private static byte[] buildName(byte[] d)
    {
        ByteArrayOutputStream records = new ByteArrayOutputStream(), strings = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 0; i < u16(d, 2); i++)
        {
            int r = 6 + 12 * i, id = u16(d, r + 6), length = u16(d, r + 8), offset = u16(d, 4) + u16(d, r + 10);
            if (id >= 1 && id <= 6 && offset + length <= d.length)
            {
                byte[] record = new byte[12];
                System.arraycopy(d, r, record, 0, 10);
                putShort(record, 10, strings.size());
                records.write(record, 0, 12);
                strings.write(d, offset, length);
                count++;
            }
        }
        byte[] t = new byte[6 + records.size() + strings.size()];
        putShort(t, 2, count);
        putShort(t, 4, 6 + records.size());
        System.arraycopy(records.toByteArray(), 0, t, 6, records.size());
        System.arraycopy(strings.toByteArray(), 0, t, 6 + records.size(), strings.size());
        return t;
    }

    /// Writes the tables as a TrueType font file with the table checksums and the head's
    /// checksum adjustment.
    private static PDFBlockStream write(TreeMap<Integer, byte[]> tables)
    {
        int n = tables.size();
        int offset = 12 + 16 * n;
        int size = offset;
        for (byte[] t : tables.values())
        {
            size += (t.length + 3) & ~3;
        }
        byte[] f = new byte[size];
        putInt(f, 0, 0x00010000);
        putShort(f, 4, n);
        int power = Integer.highestOneBit(n);
        putShort(f, 6, 16 * power);
        putShort(f, 8, Integer.numberOfTrailingZeros(power));
        putShort(f, 10, 16 * n - 16 * power);
        int record = 12, headOffset = -1;
        for (Map.Entry<Integer, byte[]> e : tables.entrySet())
        {
            byte[] t = e.getValue();
            System.arraycopy(t, 0, f, offset, t.length);
            if (e.getKey() == OtfStreamParser.HEAD && t.length >= 12)
            {
                headOffset = offset;
                putInt(f, offset + 8, 0);
            }
            putInt(f, record, e.getKey());
            putInt(f, record + 4, checksum(f, offset, t.length));
            putInt(f, record + 8, offset);
            putInt(f, record + 12, t.length);
            record += 16;
            offset += (t.length + 3) & ~3;
        }
        if (headOffset >= 0)
        {
            putInt(f, headOffset + 8, 0xB1B0AFBA - checksum(f, 0, f.length));
        }
        PDFBlockStream stream = new PDFBlockStream();
        stream.write(f, 0, f.length);
        return stream;
    }

    private static int checksum(byte[] d, int offset, int length)
    {
        int sum = 0;
        for (int i = 0; i < length; i += 4)
        {
            int v = 0;
            for (int k = 0; k < 4; k++)
            {
                v = (v << 8) | (i + k < length ? d[offset + i + k] & 0xFF : 0);
            }
            sum += v;
        }
        return sum;
    }

    private static void putShort(byte[] d, int o, int v)
    {
        d[o] = (byte) (v >> 8);
        d[o + 1] = (byte) v;
    }

    private static void putInt(byte[] d, int o, int v)
    {
        putShort(d, o, v >>> 16);
        putShort(d, o + 2, v);
    }
}
