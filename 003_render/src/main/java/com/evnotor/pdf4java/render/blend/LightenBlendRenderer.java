package com.evnotor.pdf4java.render.blend;

/// Lighten: the lighter of cb and cs.
public class LightenBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return Math.max(cs, cb);
    }
}
