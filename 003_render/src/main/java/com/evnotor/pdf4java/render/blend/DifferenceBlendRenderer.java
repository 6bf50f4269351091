/*
 * A per-channel absolute difference; the result is 0 only where cs equals cb.
 */
package com.evnotor.pdf4java.render.blend;

/// Difference: |cb - cs|.
public class DifferenceBlendRenderer extends BlendMode
{
    @Override
    protected int blendChannel(int cs, int cb)
    {
        return Math.abs(cb - cs);
    }
}
