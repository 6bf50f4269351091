package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfCmapEncodingRecordTable;
import com.evnotor.pdf4java.render.contentstream.Path;
import com.evnotor.pdf4java.render.contentstream.PathData;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashMap;

/// A font program: glyph lookups by code and by name, and glyph outlines.
public abstract class FontProgram
{
    private final boolean embedded;
    private OtfCmapEncodingRecordTable cmapTable;
    private String[] encoding;
    private final HashMap<Long, Glyph> glyphs = new HashMap<Long, Glyph>();

    protected FontProgram(boolean embedded)
    {
        this.embedded = embedded;
    }

    public abstract FontType getFontType();

    public abstract String getFontName();

    /// The glyph of a name, 0 when the program has none.
    public abstract int getGlyphIdByName(String name);

    /// The outline of a glyph in text space units (1 = the font size), y up; null for none.
    protected abstract Shape getOutline(int gid);

    /// The advance of a glyph in text space units, 0 when unknown.
    protected double getAdvance(int gid)
    {
        return 0;
    }

    /// True for a program of the PDF file, false for one of the system.
    public boolean isEmbedded()
    {
        return embedded;
    }

    /// The cmap subtables of a TrueType or OpenType program, else null.
    public OtfCmapEncodingRecordTable[] getCmapTables()
    {
        return null;
    }

    public OtfCmapEncodingRecordTable getCmapTable()
    {
        return cmapTable;
    }

    public void setCmapTable(OtfCmapEncodingRecordTable value)
    {
        cmapTable = value;
    }

    /// Selects the program's Unicode cmap (CID fonts drawn with a substitute).
    public void loadCmap()
    {
    }

    /// Sets the glyph name of each code, as the font dictionary gives it.
    public void setEncoding(String[] value)
    {
        encoding = value;
    }

    public String[] getGlyphNames()
    {
        return encoding;
    }

    /// The glyph of a code: by the name the encoding (or the program's own encoding) gives it.
    public int getGlyphId(int code)
    {
        String name = encoding != null && code >= 0 && code < encoding.length ? encoding[code] : null;
        if (name == null && this instanceof BuiltinEncodingFont && code >= 0 && code < 256)
            name = ((BuiltinEncodingFont) this).getBuiltinEncoding()[code];
        return name != null ? getGlyphIdByName(name) : 0;
    }

    /// The outline of the glyph; a program standing in for the font's own is stretched to the
    /// width the font gives (1/1000 of the size; 0 keeps the program's).
    public Glyph createGlyph(int gid, FontResource font, double width)
    {
        long key = (long) gid << 32 | Float.floatToIntBits((float) width);
        Glyph glyph = glyphs.get(key);
        if (glyph == null)
        {
            Shape outline = getOutline(gid);
            ArrayList<Path> paths = new ArrayList<Path>();
            if (outline != null)
            {
                double advance = getAdvance(gid);
                double sx = !embedded && width > 0 && advance > 0 ? width / 1000 / advance : 1;
                paths.add(toPath(outline, sx));
            }
            glyph = new Glyph(paths);
            glyphs.put(key, glyph);
        }
        return glyph;
    }

    /// A Java2D outline as a Path, stretched horizontally by sx.
    private static Path toPath(Shape outline, double sx)
    {
        Path path = new Path();
        double[] c = new double[6];
        double x = 0, y = 0;
        for (PathIterator i = outline.getPathIterator(AffineTransform.getScaleInstance(sx, 1)); !i.isDone(); i.next())
        {
            int type = i.currentSegment(c);
            PathData s = new PathData();
            if (type == PathIterator.SEG_QUADTO)
            {
                // the quadratic curve as a cubic one
                s.setType((byte) 3);
                s.setCoordinates(new double[] { x + 2 * (c[0] - x) / 3, y + 2 * (c[1] - y) / 3, c[2] + 2 * (c[0] - c[2]) / 3,
                    c[3] + 2 * (c[1] - c[3]) / 3, c[2], c[3] });
                x = c[2];
                y = c[3];
            }
            else if (type == PathIterator.SEG_CLOSE)
            {
                s.setType((byte) 6);
                s.setCoordinates(new double[0]);
            }
            else
            {
                int n = type == PathIterator.SEG_CUBICTO ? 6 : 2;
                s.setType((byte) (type == PathIterator.SEG_MOVETO ? 1 : type == PathIterator.SEG_LINETO ? 2 : 3));
                s.setCoordinates(java.util.Arrays.copyOf(c, n));
                x = c[n - 2];
                y = c[n - 1];
            }
            path.addSegment(s);
        }
        return path;
    }
}
