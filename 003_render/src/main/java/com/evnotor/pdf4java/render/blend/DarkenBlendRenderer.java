package com.evnotor.pdf4java.render.blend;

/// Darken: the darker of cb and cs.
public class DarkenBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return Math.min(cs, cb);
    }
}
