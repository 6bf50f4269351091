package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurfaceBoundingBox;

/// The clip of a group state: its bounds on the surface, the coverage mask of the clip path
/// (maskSurface) and the mask drawing goes through (mask: the clip mask, times the soft mask).
class ClipState
{
    PDFRenderingSurfaceBoundingBox surfaceBounds;
    PDFRenderingSurfaceBoundingBox bounds;
    MaskRenderingSurface mask;
    MaskRenderingSurface maskSurface;
    private MaskRenderingSurface softMask;
    boolean unbounded;

    ClipState()
    {
    }

    ClipState(ClipState source)
    {
        surfaceBounds = source.surfaceBounds;
        bounds = new PDFRenderingSurfaceBoundingBox(source.bounds);
        mask = source.mask;
        maskSurface = source.maskSurface;
        softMask = source.softMask;
        unbounded = source.unbounded;
    }

    void setClip(MaskRenderingSurface clip, PDFRenderingSurfaceBoundingBox bounds, boolean unbounded)
    {
        maskSurface = clip;
        this.bounds = bounds;
        this.unbounded = unbounded;
        setMask(softMask);
    }

    /// Sets the soft mask (null for none) that drawing goes through besides the clip mask.
    void setMask(MaskRenderingSurface soft)
    {
        softMask = soft;
        mask = soft == null ? maskSurface : maskSurface == null ? soft : maskSurface.multiply(soft);
    }
}
