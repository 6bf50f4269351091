package com.evnotor.pdf4java.render.blend;

/// Color dodge: the backdrop brightened to reflect the source.
public class ColorDodgeBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        if (cb == 0)
            return 0;
        return cs == 255 ? 255 : Math.min(255, cb * 255 / (255 - cs));
    }
}
