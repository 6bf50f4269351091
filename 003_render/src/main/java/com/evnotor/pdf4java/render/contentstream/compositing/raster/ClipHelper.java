package com.evnotor.pdf4java.render.contentstream.compositing.raster;

import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;

/// Reads the clip mask under the rows being painted.
public class ClipHelper
{
    private MaskRenderingSurface mask;

    public ClipHelper()
    {
    }

    /// Uses the mask for the clip area x, y, width, height.
    public void setup(MaskRenderingSurface mask, int x, int y, int width, int height)
    {
        this.mask = mask;
    }

    /// The mask values of n pixels of row y from x, into out.
    public void read(int x, int y, int n, int[] out)
    {
        for (int i = 0; i < n; i++)
            out[i] = mask.getValue(x + i, y);
    }
}
