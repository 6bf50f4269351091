/*
 * A rounded per-channel product via mul; white (255) leaves the other channel unchanged.
 */
package com.evnotor.pdf4java.render.blend;

/// Multiply: cb x cs.
public class MultiplyBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return mul(cs, cb);
    }
}
