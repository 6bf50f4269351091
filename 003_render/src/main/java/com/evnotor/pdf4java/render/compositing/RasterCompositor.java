/*
 * Paints one rasterized shape at a time. The rasterizer's extent gives a w x h box, and its
 * coverage bytes are walked row by row. Each row is first cut down by the clip helper's mask, when
 * there is one. The SurfaceRenderer then fills the row with the paint colour or with the
 * ImageDrawer's pixels for the same box.
 */
package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.render.contentstream.compositing.images.ImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.PaintParameters;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.ScanlineRasterizer;

/// Paints rasterized coverage into a surface row by row, times the clip mask: in one colour, or
/// with the pixels of an image.
class RasterCompositor
{
    /// Products a x b / 255 of two 8-bit values, at a << 8 | b.
    final int[] table;

    RasterCompositor(int[] table)
    {
        this.table = table;
        // The table is filled only while its last entry is not yet 255 (255 x 255 / 255), so a
        // shared table is built once; it needs at least 65536 entries.
        if (table[0xFFFF] != 255)
            for (int i = 0; i < table.length; i++)
                table[i] = ((i >> 8) * (i & 0xFF) + 127) / 255;
    }

    void render(ScanlineRasterizer rasterizer, PaintParameters parameters, SurfaceRenderer renderer, boolean isolated)
    {
        paint(rasterizer, parameters, renderer, null);
    }

    void renderImage(ScanlineRasterizer rasterizer, PaintParameters parameters, SurfaceRenderer renderer, ImageDrawer drawer)
    {
        paint(rasterizer, parameters, renderer, drawer);
    }

    private void paint(ScanlineRasterizer rasterizer, PaintParameters parameters, SurfaceRenderer renderer, ImageDrawer drawer)
    {
        ScanlineRasterizer.Extent e = rasterizer.extent;
        // A null renderer or an invalid extent paints nothing.
        if (renderer == null || !e.isValid())
            return;
        int w = e.maxX - e.minX + 1;
        int h = e.maxY - e.minY + 1;
        byte[] coverage = rasterizer.getCoverage();
        int[] pixels = drawer != null ? drawer.render(e.minX, e.minY, w, h) : null;
        int[] mask = new int[w];
        for (int y = e.minY; y <= e.maxY; y++)
        {
            int off = (y - e.minY) * w;
            if (parameters.clipHelper != null)
            {
                parameters.clipHelper.read(e.minX, y, w, mask);
                for (int i = 0; i < w; i++)
                    coverage[off + i] = (byte) table[(coverage[off + i] & 0xFF) << 8 | mask[i]];
            }
            if (pixels != null)
                renderer.paintSpan(e.minX, y, w, pixels, off, coverage, off);
            else
                renderer.fillSpan(e.minX, y, w, parameters.getColor(), coverage, off);
        }
    }
}
