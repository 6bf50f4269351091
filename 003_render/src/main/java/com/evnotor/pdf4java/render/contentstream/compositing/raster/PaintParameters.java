package com.evnotor.pdf4java.render.contentstream.compositing.raster;

/// What a rasterized shape is painted with: a premultiplied ARGB colour, and the clip mask
/// helper (null when the clip has no mask).
public class PaintParameters
{
    public ClipHelper clipHelper;
    private int color;
    private boolean isolated;

    public PaintParameters()
    {
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int value)
    {
        color = value;
    }

    public boolean isIsolated()
    {
        return isolated;
    }

    public void setIsolated(boolean value)
    {
        isolated = value;
    }
}
