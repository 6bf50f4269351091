package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;

import java.util.ArrayList;

/// Cleared clip masks kept for reuse by size.
class MaskSurfacePool
{
    private final ArrayList<MaskRenderingSurface> free = new ArrayList<MaskRenderingSurface>();

    /// A free mask of the size, or null.
    MaskRenderingSurface acquire(int width, int height)
    {
        for (int i = 0; i < free.size(); i++)
            if (free.get(i).getWidth() == width && free.get(i).getHeight() == height)
                return free.remove(i);
        return null;
    }

    void release(MaskRenderingSurface mask)
    {
        free.add(mask);
    }
}
