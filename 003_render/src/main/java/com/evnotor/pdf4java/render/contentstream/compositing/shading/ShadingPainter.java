/*
 * Paints a shading by writing premultiplied colours straight into a surface's pixel array, with no
 * blending against what is there. Function, axial and radial shadings go through fill, which maps
 * each pixel centre back through the inverted matrix and asks a ColorAt lambda; axial and radial
 * ones look colours up in a table that colorSteps builds once per call. Mesh and patch shadings
 * are decoded by paintMesh through a BitReader into triangles, patches being cut up by addPatch,
 * and paintTriangle blends vertex colours across each one. A colour of 0 means leave the pixel.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.shading;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.contentstream.ShadingData;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFByteStripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFIntStripRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;

import java.util.ArrayList;

/// Paints shadings into a surface: function-based (type 1), axial (2), radial (3), triangle meshes
/// (4, 5) and patch meshes (6, 7, cut into triangles). matrix maps shading space to the surface,
/// alpha is 0..255; pixels the shading does not cover are left as they are.
public class ShadingPainter
{
    private static final PDFCosName COORDS = new PDFCosName("/Coords");
    private static final PDFCosName DOMAIN = new PDFCosName("/Domain");
    private static final PDFCosName EXTEND = new PDFCosName("/Extend");
    private static final PDFCosName BITS_PER_COORDINATE = new PDFCosName("/BitsPerCoordinate");
    private static final PDFCosName BITS_PER_FLAG = new PDFCosName("/BitsPerFlag");
    private static final PDFCosName VERTICES_PER_ROW = new PDFCosName("/VerticesPerRow");
    private static final PDFCosName FUNCTION = new PDFCosName("/Function");
    /**
     * Resolution of the axial and radial colour table: s is rounded to one of STEPS + 1 entries,
     * so s = 0.25 uses entry 256.
     */
    private static final int STEPS = 1024;

    private ShadingPainter()
    {
    }

    /// The colour (premultiplied ARGB) at a point of shading space, or 0 where nothing is painted.
    private interface ColorAt
    {
        int at(double x, double y);
    }

    public static void paintFunctionShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        // Domain gives x min, x max, y min, y max in shading space; points outside it return 0 and
        // keep the surface pixel.
        double[] d = numbers(shading, DOMAIN, 0, 1, 0, 1);
        PDFCosArray m = shading.getDictionary().getAsCosArray(PDFCosNames.Matrix, null);
        // Copied so the caller's matrix is left as it is when the shading's own six-entry Matrix
        // is combined in; a Matrix of any other length is skipped.
        PDFMatrix toSurface = new PDFMatrix(matrix);
        if (m != null && m.length() == 6)
            toSurface.multiply(new PDFMatrix(m.toDoubleArray()));
        fill(surface, toSurface, (x, y) -> x < d[0] || x > d[1] || y < d[2] || y > d[3] ? 0
                : color(shading, shading.getColor(x, y), alpha, layer));
    }

    public static void paintAxialShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        double[] c = numbers(shading, COORDS, 0, 0, 1, 0);
        double dx = c[2] - c[0];
        double dy = c[3] - c[1];
        // Squared axis length: s is the point's projection on the axis divided by it, so Coords 0
        // 0 100 0 and the point (25, 7) give s = 2500 / 10000 = 0.25; a zero-length axis gives s =
        // 0 everywhere.
        double length = dx * dx + dy * dy;
        int[] colors = colorSteps(shading, alpha, layer);
        boolean[] extend = extend(shading);
        fill(surface, matrix, (x, y) -> step(colors, extend, length == 0 ? 0 : ((x - c[0]) * dx + (y - c[1]) * dy) / length));
    }

    public static void paintRadialShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        // Coords is x0 y0 r0 x1 y1 r1; the circle of s has centre c0 + s * (c1 - c0) and radius r0
        // + s * dr.
        double[] c = numbers(shading, COORDS, 0, 0, 0, 0, 0, 1);
        double cdx = c[3] - c[0];
        double cdy = c[4] - c[1];
        double dr = c[5] - c[2];
        // Putting the point on the circle of s gives a s^2 - 2 b s + cc = 0 in the names below,
        // solved as s = (b ± sqrt(b^2 - a cc)) / a.
        double a = cdx * cdx + cdy * cdy - dr * dr;
        int[] colors = colorSteps(shading, alpha, layer);
        boolean[] extend = extend(shading);
        fill(surface, matrix, (x, y) ->
        {
            // the largest s with the point on the circle of s and a radius not below 0
            double px = x - c[0];
            double py = y - c[1];
            double b = px * cdx + py * cdy + c[2] * dr;
            double cc = px * px + py * py - c[2] * c[2];
            // When a is about 0 the equation is linear, s = cc / (2b); b = 0 falls back to s = -1,
            // which can paint only where the start is extended.
            if (Math.abs(a) < 1e-9)
            {
                double s = b == 0 ? -1 : cc / (2 * b);
                return c[2] + s * dr >= 0 ? step(colors, extend, s) : 0;
            }
            double disc = b * b - a * cc;
            if (disc < 0)
                return 0;
            double s1 = (b + Math.sqrt(disc)) / a;
            double s2 = (b - Math.sqrt(disc)) / a;
            // The larger root wins when it gives a colour or lies in 0..1, otherwise the smaller
            // is tried. Example: c0 = c1 = (0, 0), r0 = 0, r1 = 10, point (5, 0) give a = -100, b
            // = 0, cc = 25, roots -0.5 and 0.5, so s = 0.5 and entry 512.
            for (double s : new double[] { Math.max(s1, s2), Math.min(s1, s2) })
            {
                int color = c[2] + s * dr >= 0 ? step(colors, extend, s) : 0;
                if (color != 0 || (s >= 0 && s <= 1))
                    return color;
            }
            return 0;
        });
    }

    public static void paintFreeFormShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        // Types 4 and 5 read vertices, 6 and 7 read patches; the type number picks the branch
        // inside paintMesh.
        paintMesh(shading, surface, matrix, alpha, layer, 4);
    }

    public static void paintLatticeFormShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintMesh(shading, surface, matrix, alpha, layer, 5);
    }

    /// Coons patch meshes (type 6).
    public static void paintCoonsPatchShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintMesh(shading, surface, matrix, alpha, layer, 6);
    }

    /// Tensor-product patch meshes (type 7), drawn from their boundary curves.
    public static void paintTensorPatchShading(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintMesh(shading, surface, matrix, alpha, layer, 7);
    }

    /**
     * These overloads only widen the surface to PDFRenderingSurface; without the cast the call
     * would resolve to this same overload again, and with it every surface kind shares the same
     * per-pixel code.
     */
    public static void paintFunctionShading(ShadingData shading, PDFIntStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintFunctionShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintFunctionShading(ShadingData shading, PDFByteStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintFunctionShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintAxialShading(ShadingData shading, PDFIntStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintAxialShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintAxialShading(ShadingData shading, PDFByteStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintAxialShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintRadialShading(ShadingData shading, PDFIntStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintRadialShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintRadialShading(ShadingData shading, PDFByteStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintRadialShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintFreeFormShading(ShadingData shading, PDFIntStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintFreeFormShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintFreeFormShading(ShadingData shading, PDFByteStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintFreeFormShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintLatticeFormShading(ShadingData shading, PDFIntStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintLatticeFormShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    public static void paintLatticeFormShading(ShadingData shading, PDFByteStripRenderingSurface surface, PDFMatrix matrix, int alpha, int layer)
    {
        paintLatticeFormShading(shading, (PDFRenderingSurface) surface, matrix, alpha, layer);
    }

    /**
     * Returns the dictionary array when it has at least as many entries as there are defaults,
     * otherwise the defaults; a one-entry Domain, for instance, falls back entirely.
     */
    private static double[] numbers(ShadingData shading, PDFCosName key, double... defaults)
    {
        PDFCosArray a = shading.getDictionary().getAsCosArray(key, null);
        return a != null && a.length() >= defaults.length ? a.toDoubleArray() : defaults;
    }

    /**
     * Both flags need an array of at least two entries; an entry counts as set when its string
     * form is "true".
     */
    private static boolean[] extend(ShadingData shading)
    {
        PDFCosArray a = shading.getDictionary().getAsCosArray(EXTEND, null);
        return new boolean[] { a != null && a.length() > 1 && a.get(0).toString().equals("true"),
            a != null && a.length() > 1 && a.get(1).toString().equals("true") };
    }

    /**
     * Converts components to RGB through the colour space for the given layer, packs alpha above
     * it and premultiplies; alpha 0 is raised to 1 so the packed value handed to premultiply keeps
     * a non-zero alpha byte.
     */
    private static int color(ShadingData shading, double[] components, int alpha, int layer)
    {
        byte[] rgb = new byte[3];
        shading.getColorSpace().convertToRgb(components, 0, rgb, 0, layer);
        return PDFRenderingSurface.premultiply(Math.max(alpha, 1) << 24 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF);
    }

    /// The colours of an axial or radial shading at STEPS + 1 points of s from 0 to 1 (t over the Domain).
    private static int[] colorSteps(ShadingData shading, int alpha, int layer)
    {
        // Computed once per paint so the per-pixel work is a table lookup; with Domain 2 4, entry
        // 256 holds the colour at t = 2.5.
        double[] d = numbers(shading, DOMAIN, 0, 1);
        int[] colors = new int[STEPS + 1];
        for (int i = 0; i <= STEPS; i++)
            colors[i] = color(shading, shading.getColor(d[0] + (d[1] - d[0]) * i / STEPS), alpha, layer);
        return colors;
    }

    /// The colour at s, or 0 before 0 and after 1 unless the shading extends there.
    private static int step(int[] colors, boolean[] extend, double s)
    {
        // && binds tighter than ||, so each end is checked on its own; NaN paints nothing.
        if (s < 0 && !extend[0] || s > 1 && !extend[1] || Double.isNaN(s))
            return 0;
        // Clamped before rounding, so an extended s of 1.7 uses the last entry, 1024.
        return colors[(int) Math.round(Math.max(0, Math.min(1, s)) * STEPS)];
    }

    /// Paints every surface pixel whose centre maps to a coloured point of shading space.
    private static void fill(PDFRenderingSurface surface, PDFMatrix matrix, ColorAt colorAt)
    {
        PDFMatrix inverse = new PDFMatrix(matrix);
        inverse.invert();
        double[] p = new double[2];
        int w = surface.getWidth();
        for (int y = 0; y < surface.getHeight(); y++)
            for (int x = 0; x < w; x++)
            {
                // Pixel centres in surface coordinates are the bounds origin plus the local index
                // plus 0.5, while the pixel array itself is walked with local indices of row width
                // w.
                inverse.transformPoint(surface.getBounds().getX1() + x + 0.5, surface.getBounds().getY1() + y + 0.5, p, 0);
                int color = colorAt.at(p[0], p[1]);
                if (color != 0)
                    surface.getPixels()[y * w + x] = color;
            }
    }

    /// Reads the vertices of a mesh shading and paints its triangles with the colours between them.
    private static void paintMesh(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer, int type)
    {
        if (!(shading.getDictionary() instanceof PDFCosStream))
            return;
        BitReader in = new BitReader(((PDFCosStream) shading.getDictionary()).getDecodedStream().toArray());
        int bitsPerCoordinate = (int) shading.getDictionary().getAsNumber(BITS_PER_COORDINATE, 8);
        int bitsPerComponent = (int) shading.getDictionary().getAsNumber(PDFCosNames.BitsPerComponent, 8);
        int bitsPerFlag = (int) shading.getDictionary().getAsNumber(BITS_PER_FLAG, 8);
        // With a Function each vertex carries one value, which getColor later receives; otherwise
        // one value per colour component.
        int n = shading.getDictionary().get(FUNCTION) != null ? 1 : shading.getColorSpace().getColorComponentCount();
        // Decode lists the x range, the y range, then one range per colour value, 4 + 2n numbers
        // in all.
        double[] decode = numbers(shading, PDFCosNames.Decode, new double[4 + 2 * n]);
        ArrayList<double[][]> triangles = new ArrayList<double[][]>();
        ArrayList<double[]> row = new ArrayList<double[]>();
        double[][] previous = null;
        int perRow = (int) shading.getDictionary().getAsNumber(VERTICES_PER_ROW, 2);
        ArrayList<double[]> pending = new ArrayList<double[]>();
        double[][] last = null;
        // Vertex meshes need room for one vertex's coordinates and colour values; patch meshes ask
        // for only 8 bits, and reads past the end return zero bits.
        while (in.available(type <= 5 ? bitsPerCoordinate * 2 + bitsPerComponent * n : 8))
        {
            int flag = type == 5 ? 0 : (int) in.read(bitsPerFlag);
            if (type <= 5)
            {
                double[] v = new double[2 + n];
                readPoint(in, v, 0, bitsPerCoordinate, decode);
                for (int i = 0; i < n; i++)
                    v[2 + i] = value(in.read(bitsPerComponent), bitsPerComponent, decode[4 + 2 * i], decode[5 + 2 * i]);
                in.align();
                if (type == 5)
                {
                    row.add(v);
                    // Once two full rows are held, each pair of neighbours spans two triangles and
                    // the first row is dropped. With 3 per row and vertices 0-2 over 3-5 this adds
                    // (0,1,3), (1,4,3), (1,2,4), (2,5,4); fewer than 2 per row adds none.
                    if (row.size() >= 2 * perRow)
                    {
                        for (int i = 0; i + 1 < perRow; i++)
                        {
                            triangles.add(new double[][] { row.get(i), row.get(i + 1), row.get(perRow + i) });
                            triangles.add(new double[][] { row.get(i + 1), row.get(perRow + i + 1), row.get(perRow + i) });
                        }
                        row.subList(0, perRow).clear();
                    }
                }
                else if (flag == 0 || !pending.isEmpty() || last == null)
                {
                    // a new triangle: this vertex and the next two
                    pending.add(v);
                    // Three collected vertices form a triangle and become last, the one that
                    // flagged vertices build on.
                    if (pending.size() == 3)
                    {
                        triangles.add(last = pending.toArray(new double[3][]));
                        pending.clear();
                    }
                }
                else
                    triangles.add(last = flag == 1 ? new double[][] { last[1], last[2], v } : new double[][] { last[0], last[2], v });
                continue;
            }
            // a patch: 12 boundary points (16 for type 7, interior ones skipped) and 4 colours,
            // or 8 (12) points and 2 colours after a shared edge of the previous patch
            int points = flag == 0 ? 12 : 8;
            double[][] patch = new double[16][];
            int first = 0;
            // A flagged patch copies the four points and two corner colours of the previous
            // patch's edge picked by the flag (1: points 3-6, 2: points 6-9, 3: points 9, 10, 11,
            // 0) into points 0-3 and colours 12 and 13, then reads points 4-11.
            if (flag != 0 && previous != null)
            {
                int[] edge = flag == 1 ? new int[] { 3, 4, 5, 6, 13, 14 } : flag == 2 ? new int[] { 6, 7, 8, 9, 14, 15 } : new int[] { 9, 10, 11, 0, 15, 12 };
                for (int i = 0; i < 4; i++)
                    patch[i] = previous[edge[i]];
                patch[12] = previous[edge[4]];
                patch[13] = previous[edge[5]];
                first = 4;
            }
            for (int i = first; i < first + points; i++)
                readPoint(in, patch[i] = new double[2], 0, bitsPerCoordinate, decode);
            for (int i = 0; type == 7 && i < 4; i++)
                readPoint(in, new double[2], 0, bitsPerCoordinate, decode);
            for (int i = flag == 0 ? 12 : 14; i < 16; i++)
            {
                patch[i] = new double[n];
                for (int k = 0; k < n; k++)
                    patch[i][k] = value(in.read(bitsPerComponent), bitsPerComponent, decode[4 + 2 * k], decode[5 + 2 * k]);
            }
            in.align();
            if (patch[0] == null)
                break;
            previous = patch;
            addPatch(triangles, patch, n);
        }
        // Triangles are painted in reading order, so a later one overwrites earlier ones where
        // they overlap.
        for (double[][] t : triangles)
            paintTriangle(shading, surface, matrix, alpha, layer, t, n);
    }

    private static void readPoint(BitReader in, double[] v, int off, int bits, double[] decode)
    {
        v[off] = value(in.read(bits), bits, decode[0], decode[1]);
        v[off + 1] = value(in.read(bits), bits, decode[2], decode[3]);
    }

    private static double value(long raw, int bits, double min, double max)
    {
        // Maps raw from 0..2^bits - 1 onto min..max: 8 bits, raw 51 and range 0..100 give 20.
        return min + raw * (max - min) / ((1L << bits) - 1);
    }

    /// Cuts a Coons patch (points 0-11 clockwise from its first corner, colours 12-15 at corners
    /// 0, 3, 6, 9) into triangles of a grid over u and v.
    private static void addPatch(ArrayList<double[][]> triangles, double[][] p, int n)
    {
        // A 12 by 12 grid: 13 x 13 surface points and 288 triangles per patch.
        final int grid = 12;
        double[][][] v = new double[grid + 1][grid + 1][];
        for (int i = 0; i <= grid; i++)
            for (int j = 0; j <= grid; j++)
            {
                double u = (double) i / grid;
                double w = (double) j / grid;
                double[] point = new double[2 + n];
                for (int k = 0; k < 2; k++)
                {
                    // Coons surface: the two u curves (p9-p6 reversed to run like p0-p3) and the
                    // two w curves blended, minus the bilinear blend of corners p0, p3, p9, p6; at
                    // u = w = 0 this gives c1 + d1 - p0 = p0.
                    double c1 = bezier(p[0][k], p[1][k], p[2][k], p[3][k], u);
                    double c2 = bezier(p[9][k], p[8][k], p[7][k], p[6][k], u);
                    double d1 = bezier(p[0][k], p[11][k], p[10][k], p[9][k], w);
                    double d2 = bezier(p[3][k], p[4][k], p[5][k], p[6][k], w);
                    point[k] = (1 - w) * c1 + w * c2 + (1 - u) * d1 + u * d2
                            - ((1 - u) * (1 - w) * p[0][k] + u * (1 - w) * p[3][k] + (1 - u) * w * p[9][k] + u * w * p[6][k]);
                }
                // Colours blend bilinearly: 12 at p0, 13 at p3, 14 at p6, 15 at p9; points carry 2
                // + n numbers like mesh vertices, so paintTriangle reads colour from index 2.
                for (int k = 0; k < n; k++)
                    point[2 + k] = (1 - u) * (1 - w) * p[12][k] + u * (1 - w) * p[13][k] + u * w * p[14][k] + (1 - u) * w * p[15][k];
                v[i][j] = point;
            }
        for (int i = 0; i < grid; i++)
            for (int j = 0; j < grid; j++)
            {
                triangles.add(new double[][] { v[i][j], v[i + 1][j], v[i + 1][j + 1] });
                triangles.add(new double[][] { v[i][j], v[i + 1][j + 1], v[i][j + 1] });
            }
    }

    private static double bezier(double a, double b, double c, double d, double t)
    {
        double s = 1 - t;
        return s * s * s * a + 3 * s * s * t * b + 3 * s * t * t * c + t * t * t * d;
    }

    /// Paints a triangle of shading space with the colours of its vertices blended between them.
    private static void paintTriangle(ShadingData shading, PDFRenderingSurface surface, PDFMatrix matrix, int alpha, int layer, double[][] t, int n)
    {
        double[] p = new double[6];
        for (int i = 0; i < 3; i++)
            matrix.transformPoint(t[i][0], t[i][1], p, 2 * i);
        // Twice the signed area; a near-zero value marks a degenerate triangle, skipped before it
        // would divide the weights below.
        double area = (p[2] - p[0]) * (p[5] - p[1]) - (p[4] - p[0]) * (p[3] - p[1]);
        if (Math.abs(area) < 1e-12)
            return;
        // Bounding box rounded outward and clamped to the surface bounds, X2 and Y2 being
        // exclusive.
        int x1 = Math.max(surface.getBounds().getX1(), (int) Math.floor(Math.min(p[0], Math.min(p[2], p[4]))));
        int x2 = Math.min(surface.getBounds().getX2() - 1, (int) Math.ceil(Math.max(p[0], Math.max(p[2], p[4]))));
        int y1 = Math.max(surface.getBounds().getY1(), (int) Math.floor(Math.min(p[1], Math.min(p[3], p[5]))));
        int y2 = Math.min(surface.getBounds().getY2() - 1, (int) Math.ceil(Math.max(p[1], Math.max(p[3], p[5]))));
        double[] c = new double[n];
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++)
            {
                double px = x + 0.5;
                double py = y + 0.5;
                // Barycentric weights of the pixel centre: b1 belongs to vertex 0, b2 to vertex 1;
                // the -1e-9 tolerance keeps pixels that lie on shared edges.
                double b1 = ((p[2] - px) * (p[5] - py) - (p[4] - px) * (p[3] - py)) / area;
                double b2 = ((p[4] - px) * (p[1] - py) - (p[0] - px) * (p[5] - py)) / area;
                double b3 = 1 - b1 - b2;
                if (b1 < -1e-9 || b2 < -1e-9 || b3 < -1e-9)
                    continue;
                for (int k = 0; k < n; k++)
                    c[k] = b1 * t[0][2 + k] + b2 * t[1][2 + k] + b3 * t[2][2 + k];
                // A fresh copy goes to getColor because c is refilled for the next pixel; the
                // result replaces the pixel, addressed through indexOf with surface coordinates.
                surface.getPixels()[surface.indexOf(x, y)] = color(shading, shading.getColor(c.clone()), alpha, layer);
            }
    }

    /// Reads numbers of any bit length from a byte array, high bits first.
    private static class BitReader
    {
        private final byte[] data;
        private long position;

        BitReader(byte[] data)
        {
            this.data = data;
        }

        boolean available(int bits)
        {
            return position + bits <= data.length * 8L;
        }

        long read(int bits)
        {
            long v = 0;
            // Takes bits high first and adds zero bits past the end: from 0xB4, a read of 3 gives
            // binary 101 = 5.
            for (int i = 0; i < bits; i++, position++)
                v = v << 1 | (position < data.length * 8L ? data[(int) (position >> 3)] >> (7 - (int) (position & 7)) & 1 : 0);
            return v;
        }

        void align()
        {
            // Rounds up to a multiple of 8: 3 becomes 8, 8 stays 8.
            position = (position + 7) & ~7L;
        }
    }
}
