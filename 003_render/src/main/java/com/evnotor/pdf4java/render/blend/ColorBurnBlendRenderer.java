package com.evnotor.pdf4java.render.blend;

/// Color burn: the backdrop darkened to reflect the source.
public class ColorBurnBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        if (cb == 255)
            return 255;
        return cs == 0 ? 0 : 255 - Math.min(255, (255 - cb) * 255 / cs);
    }
}
