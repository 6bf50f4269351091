package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.render.blend.BlendMode;
import com.evnotor.pdf4java.render.blend.NormalBlendRenderer;
import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;

/// Writes rows of pixels into a surface through the current blend mode. Colours are premultiplied
/// ARGB. On a mask surface every row is written as coverage (opaque white, normal blend).
public class SurfaceRenderer
{
    private static final BlendMode NORMAL = new NormalBlendRenderer();

    private final PDFRenderingSurface surface;
    private final boolean mask;
    private BlendMode blendMode = NORMAL;

    public SurfaceRenderer(PDFRenderingSurface surface)
    {
        this.surface = surface;
        mask = surface instanceof MaskRenderingSurface;
    }

    /// The colour to paint with, for a straight ARGB colour.
    public int createColor(int argb)
    {
        return PDFRenderingSurface.premultiply(argb);
    }

    public void setBlendMode(BlendMode value)
    {
        blendMode = value;
    }

    /// Blends the colour into n pixels of row y from x (those on the surface), under the coverage
    /// from cov[off].
    void fillSpan(int x, int y, int n, int color, byte[] cov, int off)
    {
        int skip = Math.max(0, surface.getBounds().getX1() - x);
        n = Math.min(x + n, surface.getBounds().getX2()) - x - skip;
        if (n > 0 && surface.indexOf(x + skip, y) >= 0)
            (mask ? NORMAL : blendMode).blendArgbColor(surface.getPixels(), surface.indexOf(x + skip, y), n, mask ? -1 : color, cov, off + skip);
    }

    /// Blends n source pixels from src[srcOff] into row y from x (those on the surface), under the
    /// coverage from cov[off].
    void paintSpan(int x, int y, int n, int[] src, int srcOff, byte[] cov, int off)
    {
        int skip = Math.max(0, surface.getBounds().getX1() - x);
        n = Math.min(x + n, surface.getBounds().getX2()) - x - skip;
        if (n > 0 && surface.indexOf(x + skip, y) >= 0)
            if (mask)
                NORMAL.blendArgbColor(surface.getPixels(), surface.indexOf(x + skip, y), n, -1, cov, off + skip);
            else
                blendMode.blendArgbPixels(surface.getPixels(), surface.indexOf(x + skip, y), n, src, srcOff + skip, cov, off + skip);
    }

    /// Blends the w x h pixels of src at (sx, sy) into this surface at (dx, dy), under the mask
    /// (read at the destination pixels; none = everywhere) and the opacity (0 = opaque).
    public void composite(PDFRenderingSurface src, int sx, int sy, int w, int h, int dx, int dy,
            MaskRenderingSurface mask, int opacity)
    {
        byte[] cov = new byte[Math.max(w, 0)];
        int[] row = new int[Math.max(w, 0)];
        for (int j = 0; j < h; j++)
        {
            int y = dy + j;
            if (surface.indexOf(surface.getBounds().getX1(), y) < 0)
                continue;
            for (int i = 0; i < w; i++)
            {
                int k = src.indexOf(sx + i, sy + j);
                int x = dx + i;
                row[i] = k < 0 ? 0 : src.getPixels()[k];
                int c = surface.indexOf(x, y) < 0 ? 0 : mask != null ? mask.getValue(x, y) : 255;
                cov[i] = (byte) (opacity > 0 ? (c * opacity + 127) / 255 : c);
            }
            int x1 = Math.max(dx, surface.getBounds().getX1());
            int x2 = Math.min(dx + w, surface.getBounds().getX2());
            if (x1 < x2)
                blendMode.blendArgbPixels(surface.getPixels(), surface.indexOf(x1, y), x2 - x1, row, x1 - dx, cov, x1 - dx);
        }
    }
}
