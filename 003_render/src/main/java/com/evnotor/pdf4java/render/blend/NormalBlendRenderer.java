/*
 * Source-over for premultiplied ARGB, replacing the general composite; no blend function is
 * called.
 */
package com.evnotor.pdf4java.render.blend;

/// Normal: the source over the backdrop.
public class NormalBlendRenderer extends BlendMode
{
    @Override
    protected int composite(int src, int dst, int cov)
    {
        int sa = mul(src >>> 24, cov);
        // Only an opaque source at full coverage gives 255, and then src is returned unchanged.
        if (sa == 255)
            return src;
        int result = 0;
        for (int shift = 24; shift >= 0; shift -= 8)
            result |= Math.min(255, mul(src >> shift & 0xFF, cov) + mul(dst >> shift & 0xFF, 255 - sa)) << shift;
        return result;
    }
}
