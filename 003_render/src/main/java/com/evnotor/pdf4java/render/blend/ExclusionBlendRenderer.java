package com.evnotor.pdf4java.render.blend;

/// Exclusion: cb + cs - 2 x cb x cs.
public class ExclusionBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return cs + cb - 2 * mul(cs, cb);
    }
}
