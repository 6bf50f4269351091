package com.evnotor.pdf4java.render.contentstream.compositing.raster;

/// The colour bookkeeping of a path fill; the colour itself travels in PaintParameters.
public class ColorState
{
    public ColorState()
    {
    }

    public void reset()
    {
    }
}
