/*
 * Turns TrueType 'glyf' outlines, found through the 'loca' offsets, into path operators on a
 * PDFPath stream. outlineOf builds a matrix that scales font units to 1/1000 em and flips y.
 * appendGlyph recurses into composite glyphs with each component's matrix combined with its
 * parent's, and decodes a simple glyph's flags and delta-coded points. appendContour turns those
 * points into moveTo, lineTo, curveTo and closePath. glyphRange and components are also visible to
 * the rest of the package.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.ArrayList;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.s16;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.s32;
import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.u16;

/// Glyph outlines of a TrueType font as paths.
public class GlyphOutlines
{
    private GlyphOutlines()
    {
    }

    /// Returns the outline of a glyph, in 1/1000 em with the origin on the baseline and y
    /// going down as on the canvas.
    public static PDFPath outlineOf(OtfFont font, int glyphId)
    {
        PDFPath path = new PDFPath();
        // With 2048 units per em the scale is about 0.488. The negative d entry makes y grow
        // downward.
        double scale = 1000.0 / font.getHeadTable().getUnitsPerEm();
        appendGlyph(font, glyphId, new double[] { scale, 0, 0, -scale, 0, 0 }, path.getStream(), 0);
        return path;
    }

    /// Returns the start and end of a glyph's data in the 'glyf' table, or null when the font
    /// has no such glyph or no 'glyf' table.
    static int[] glyphRange(OtfFont font, int glyphId)
    {
        OtfTable loca = font.getFontTable(OtfStreamParser.LOCA);
        if (loca == null || font.getFontTable(OtfStreamParser.GLYF) == null || glyphId < 0)
        {
            return null;
        }
        byte[] d = loca.getData();
        // Offset 50 of 'head' is indexToLocFormat: 1 means 32-bit offsets, anything else means
        // 16-bit offsets stored at half their value.
        boolean longOffsets = s16(font.getHeadTable().getData(), 50) == 1;
        int size = longOffsets ? 4 : 2;
        // Entries glyphId and glyphId + 1 must both exist. With short offsets, glyph 5 needs (5 +
        // 2) * 2 = 14 bytes.
        if ((glyphId + 2) * size > d.length)
        {
            return null;
        }
        // A short entry holds half the byte offset, so it is doubled here.
        return longOffsets ? new int[] { s32(d, 4 * glyphId), s32(d, 4 * glyphId + 4) }
            : new int[] { 2 * u16(d, 2 * glyphId), 2 * u16(d, 2 * glyphId + 2) };
    }

    /// Returns the glyphs a composite glyph is made of (none for a simple glyph).
    static ArrayList<Integer> components(OtfFont font, int glyphId)
    {
        ArrayList<Integer> result = new ArrayList<>();
        int[] range = glyphRange(font, glyphId);
        byte[] g = range == null ? null : font.getFontTable(OtfStreamParser.GLYF).getData();
        // A composite glyph has a negative contour count. Its component records start after the
        // 10-byte header (contour count and bounding box).
        if (range != null && range[1] - range[0] >= 10 && s16(g, range[0]) < 0)
        {
            // flags starts at 0x20 (more components) so the first record is always read. The loop
            // stops after a record whose flags lack 0x20.
            for (int p = range[0] + 10, flags = 0x20; (flags & 0x20) != 0; p += componentSize(flags))
            {
                flags = u16(g, p);
                result.add(u16(g, p + 2));
            }
        }
        return result;
    }

    /// Returns the size of a component record with the given flags.
    private static int componentSize(int flags)
    {
        // A record holds flags, a glyph index and two arguments: 6 bytes with byte arguments, 8
        // with word arguments (bit 1). Then come 2 bytes for one scale (0x08), 4 for x and y
        // scales (0x40), or 8 for a 2x2 matrix (0x80). For example, flags 0x09 give 8 + 2 = 10.
        int size = (flags & 1) != 0 ? 8 : 6;
        return size + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
    }

    /// Writes the contours of a glyph transformed by the matrix m (a b c d e f).
    private static void appendGlyph(OtfFont font, int glyphId, double[] m, Stream out, int depth)
    {
        int[] range = glyphRange(font, glyphId);
        // Glyphs with no outline data draw nothing. The depth limit stops composites that refer to
        // each other endlessly.
        if (range == null || range[1] - range[0] < 10 || depth > 8)
        {
            return;
        }
        byte[] g = font.getFontTable(OtfStreamParser.GLYF).getData();
        int contours = s16(g, range[0]);
        if (contours < 0)
        {
            for (int p = range[0] + 10, flags = 0x20; (flags & 0x20) != 0; p += componentSize(flags))
            {
                flags = u16(g, p);
                boolean words = (flags & 1) != 0;
                // only offsets (ARGS_ARE_XY_VALUES) are placed; point matching is rare and left out
                double dx = words ? s16(g, p + 4) : g[p + 4];
                double dy = words ? s16(g, p + 6) : g[p + 5];
                int q = p + (words ? 8 : 6);
                double a = 1, b = 0, c = 0, d = 1;
                if ((flags & 8) != 0)
                {
                    // Scales are F2Dot14 numbers: 16384 is 1.0, so 8192 gives 0.5.
                    a = d = s16(g, q) / 16384.0;
                }
                else if ((flags & 0x40) != 0)
                {
                    a = s16(g, q) / 16384.0;
                    d = s16(g, q + 2) / 16384.0;
                }
                else if ((flags & 0x80) != 0)
                {
                    a = s16(g, q) / 16384.0;
                    b = s16(g, q + 2) / 16384.0;
                    c = s16(g, q + 4) / 16384.0;
                    d = s16(g, q + 6) / 16384.0;
                }
                // The component matrix is applied first, then the parent's matrix m. The offset
                // (dx, dy) is mapped through m.
                double[] n = {
                    a * m[0] + b * m[2], a * m[1] + b * m[3], c * m[0] + d * m[2], c * m[1] + d * m[3],
                    dx * m[0] + dy * m[2] + m[4], dx * m[1] + dy * m[3] + m[5] };
                // Without bit 2 the arguments are point numbers, not offsets. Such a component is
                // drawn at the parent's origin.
                if ((flags & 2) == 0)
                {
                    n[4] = m[4];
                    n[5] = m[5];
                }
                appendGlyph(font, u16(g, p + 2), n, out, depth + 1);
            }
            return;
        }
        int ends = range[0] + 10;
        // The last contour's end-point index plus one gives the point count.
        int points = contours == 0 ? 0 : u16(g, ends + 2 * (contours - 1)) + 1;
        int p = ends + 2 * contours;
        // Skips the instruction length and the instructions themselves.
        p += 2 + u16(g, p);
        // flags, then x and y deltas
        int[] flags = new int[points];
        for (int i = 0; i < points; )
        {
            int f = g[p++] & 0xFF;
            // Bit 8 means the next byte is a repeat count: a count of 3 gives the flag to 4
            // points.
            int repeat = (f & 8) != 0 ? g[p++] & 0xFF : 0;
            for (int r = 0; r <= repeat && i < points; r++)
            {
                flags[i++] = f;
            }
        }
        double[] x = new double[points], y = new double[points];
        for (int axis = 0; axis < 2; axis++)
        {
            // For x, bit 2 marks a one-byte delta and bit 16 its sign (set means positive). For y
            // the bits are 4 and 32. A two-byte delta is read only when neither bit is set; with
            // only the "same" bit, the coordinate repeats.
            int short1 = axis == 0 ? 2 : 4, same = axis == 0 ? 16 : 32, v = 0;
            for (int i = 0; i < points; i++)
            {
                if ((flags[i] & short1) != 0)
                {
                    // Deltas add up into v: short bytes 10 then 5 with the sign bit clear give
                    // -10, then -15.
                    v += (flags[i] & same) != 0 ? g[p] & 0xFF : -(g[p] & 0xFF);
                    p++;
                }
                else if ((flags[i] & same) == 0)
                {
                    v += s16(g, p);
                    p += 2;
                }
                (axis == 0 ? x : y)[i] = v;
            }
        }
        int first = 0;
        for (int k = 0; k < contours; k++)
        {
            // Each contour runs from the point after the previous end point up to its own end
            // point.
            int last = u16(g, ends + 2 * k);
            appendContour(flags, x, y, first, last, m, out);
            first = last + 1;
        }
    }

    /// Writes one closed contour: quadratic pieces become cubic Béziers, with the implied
    /// on-curve points between two off-curve points.
    private static void appendContour(int[] flags, double[] x, double[] y, int first, int last, double[] m, Stream out)
    {
        int n = last - first + 1;
        if (n < 2)
        {
            return;
        }
        // start at an on-curve point, or at the middle of the first two off-curve points
        int start = -1;
        // Finds the first on-curve point of the contour.
        for (int i = first; i <= last && start < 0; i++)
        {
            start = (flags[i] & 1) != 0 ? i : -1;
        }
        double sx, sy;
        if (start >= 0)
        {
            sx = x[start];
            sy = y[start];
        }
        else
        {
            // When every point is off-curve, the implied on-curve midpoint of the last and first
            // points is the start. Setting start to last makes the walk begin at first.
            sx = (x[first] + x[last]) / 2;
            sy = (y[first] + y[last]) / 2;
            start = last;
        }
        double[] pt = transform(m, sx, sy);
        ContentStreamOperators.moveTo(out, pt[0], pt[1]);
        double cx = sx, cy = sy;
        boolean pending = false;
        double qx = 0, qy = 0;
        for (int k = 1; k <= n; k++)
        {
            // Visits all n points cyclically after start, ending on start itself, so the path
            // returns to where moveTo began.
            int i = first + (start - first + k) % n;
            double px = x[i], py = y[i];
            if ((flags[i] & 1) != 0)
            {
                if (pending)
                {
                    cx = quadTo(m, out, cx, cy, qx, qy, px, py);
                }
                else
                {
                    pt = transform(m, px, py);
                    ContentStreamOperators.lineTo(out, pt[0], pt[1]);
                    cx = px;
                }
                cy = py;
                pending = false;
            }
            else
            {
                if (pending)
                {
                    // Two off-curve points in a row imply an on-curve point halfway between them,
                    // which ends the pending quadratic piece.
                    double mx = (qx + px) / 2, my = (qy + py) / 2;
                    cx = quadTo(m, out, cx, cy, qx, qy, mx, my);
                    cy = my;
                }
                qx = px;
                qy = py;
                pending = true;
            }
        }
        if (pending)
        {
            // A trailing off-curve point closes the contour with a curve back to the start point.
            quadTo(m, out, cx, cy, qx, qy, sx, sy);
        }
        ContentStreamOperators.closePath(out);
    }

    /// Writes the quadratic piece from (x0, y0) over (qx, qy) to (x1, y1); returns x1.
    private static double quadTo(double[] m, Stream out, double x0, double y0, double qx, double qy, double x1, double y1)
    {
        // Raises the quadratic to a cubic: each control point lies 2/3 of the way from its end
        // toward q. With x0 = 0, qx = 30 and x1 = 60, the control points are at 20 and 40.
        double[] c1 = transform(m, x0 + 2 * (qx - x0) / 3, y0 + 2 * (qy - y0) / 3);
        double[] c2 = transform(m, x1 + 2 * (qx - x1) / 3, y1 + 2 * (qy - y1) / 3);
        double[] e = transform(m, x1, y1);
        ContentStreamOperators.curveTo(out, c1[0], c1[1], c2[0], c2[1], e[0], e[1]);
        return x1;
    }

    private static double[] transform(double[] m, double x, double y)
    {
        // Applies the affine matrix (a b c d e f): x' = a x + c y + e, y' = b x + d y + f.
        return new double[] { m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5] };
    }
}
