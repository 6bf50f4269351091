package com.evnotor.pdf4java.render.blend;

/// Overlay: hard light with source and backdrop swapped.
public class OverlayBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return cb <= 127 ? mul(cs, 2 * cb) : cs + (2 * cb - 255) - mul(cs, 2 * cb - 255);
    }
}
