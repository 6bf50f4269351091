package com.evnotor.pdf4java.render.blend;

/// Screen: cb + cs - cb x cs.
public class ScreenBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return cs + cb - mul(cs, cb);
    }
}
