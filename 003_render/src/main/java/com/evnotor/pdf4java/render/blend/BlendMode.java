package com.evnotor.pdf4java.render.blend;

/// A PDF blend mode applied to rows of premultiplied pixels under a coverage mask of one byte
/// per pixel (0 leaves the pixel as it is). Layouts: ARGB ints, RGBA bytes, RGB bytes (opaque,
/// with an RGBA source) and gray bytes (opaque, with a gray and alpha source). A separable mode
/// overrides blendChannel, a non-separable one blendColor; every row method composites through
/// them: the result is cs x (1 - ab) + cb x (1 - as) + as x ab x B(cb, cs).
public abstract class BlendMode
{
    /// B for one channel; cs (source) and cb (backdrop) are straight values 0..255.
    protected int blendChannel(int cs, int cb)
    {
        return cs;
    }

    /// B for a colour; s and b are straight 0xRRGGBB values.
    protected int blendColor(int s, int b)
    {
        return blendChannel(s >> 16 & 0xFF, b >> 16 & 0xFF) << 16 | blendChannel(s >> 8 & 0xFF, b >> 8 & 0xFF) << 8
                | blendChannel(s & 0xFF, b & 0xFF);
    }

    /// Composites the premultiplied ARGB source, scaled by the coverage, onto the backdrop.
    protected int composite(int src, int dst, int cov)
    {
        int sa = mul(src >>> 24, cov);
        if (sa == 0)
            return dst;
        int da = dst >>> 24;
        int b = da == 0 ? 0 : straight(dst, da);
        int blended = blendColor(straight(src, src >>> 24), b);
        int result = (sa + da - mul(sa, da)) << 24;
        for (int shift = 16; shift >= 0; shift -= 8)
        {
            int s = mul(src >> shift & 0xFF, cov);
            int d = dst >> shift & 0xFF;
            int c = mul(s, 255 - da) + mul(d, 255 - sa) + mul(mul(sa, da), blended >> shift & 0xFF);
            result |= Math.min(c, 255) << shift;
        }
        return result;
    }

    protected static int mul(int a, int b)
    {
        return (a * b + 127) / 255;
    }

    private static int straight(int argb, int a)
    {
        return a == 0 ? 0 : Math.min(255, (argb >> 16 & 0xFF) * 255 / a) << 16
                | Math.min(255, (argb >> 8 & 0xFF) * 255 / a) << 8 | Math.min(255, (argb & 0xFF) * 255 / a);
    }

    public void blendRow(int[] dst, int dstOff, int n, int[] src, int srcOff, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
        {
            int cov = mask[mOff + i] & 0xFF;
            if (cov != 0)
                dst[dstOff + i] = composite(src[srcOff + i], dst[dstOff + i], cov);
        }
    }

    public void blendConstantRow(int[] dst, int dstOff, int n, int argb, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
        {
            int cov = mask[mOff + i] & 0xFF;
            if (cov != 0)
                dst[dstOff + i] = composite(argb, dst[dstOff + i], cov);
        }
    }

    public void blendRgbaRow(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i * 4, 4, pack(src, srcOff + i * 4, 4), mask[mOff + i]);
    }

    public void blendRgbaConstantRow(byte[] dst, int dstOff, int n, int argb, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i * 4, 4, argb, mask[mOff + i]);
    }

    public void blendRgbRow(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i * 3, 3, pack(src, srcOff + i * 4, 4), mask[mOff + i]);
    }

    public void blendRgbColor(byte[] dst, int dstOff, int n, int argb, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i * 3, 3, argb, mask[mOff + i]);
    }

    public void blendGrayAlphaPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i, 1, (src[srcOff + i * 2 + 1] & 0xFF) << 8 | src[srcOff + i * 2] & 0xFF, mask[mOff + i]);
    }

    /// gray packs the alpha in bits 8-15 and the gray level in bits 0-7.
    public void blendGrayColor(byte[] dst, int dstOff, int n, int gray, byte[] mask, int mOff)
    {
        for (int i = 0; i < n; i++)
            blendBytes(dst, dstOff + i, 1, gray, mask[mOff + i]);
    }

    public void blendArgbPixels(int[] dst, int dstOff, int n, int[] src, int srcOff, byte[] mask, int mOff)
    {
        blendRow(dst, dstOff, n, src, srcOff, mask, mOff);
    }

    public void blendArgbColor(int[] dst, int dstOff, int n, int argb, byte[] mask, int mOff)
    {
        blendConstantRow(dst, dstOff, n, argb, mask, mOff);
    }

    public void blendRgbaPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff)
    {
        blendRgbaRow(dst, dstOff, n, src, srcOff, mask, mOff);
    }

    public void blendRgbaColor(byte[] dst, int dstOff, int n, int argb, byte[] mask, int mOff)
    {
        blendRgbaConstantRow(dst, dstOff, n, argb, mask, mOff);
    }

    public void blendRgbPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff)
    {
        blendRgbRow(dst, dstOff, n, src, srcOff, mask, mOff);
    }

    /// An RGBA (4), RGB (3, opaque) or gray (1, opaque) pixel as ARGB; a 1-byte source value
    /// (gray) already holds the alpha in bits 8-15.
    private static int pack(byte[] a, int off, int size)
    {
        if (size == 1)
            return 0xFF000000 | (a[off] & 0xFF) * 0x010101;
        return (size == 4 ? (a[off + 3] & 0xFF) << 24 : 0xFF000000) | (a[off] & 0xFF) << 16 | (a[off + 1] & 0xFF) << 8 | a[off + 2] & 0xFF;
    }

    private void blendBytes(byte[] dst, int off, int size, int src, byte coverage)
    {
        int cov = coverage & 0xFF;
        if (cov == 0)
            return;
        if (size == 1 && src >>> 24 == 0)
            src = (src & 0xFF00) << 16 | (src & 0xFF) * 0x010101;
        int argb = composite(src, pack(dst, off, size), cov);
        if (size == 1)
        {
            dst[off] = (byte) (((argb >> 16 & 0xFF) * 30 + (argb >> 8 & 0xFF) * 59 + (argb & 0xFF) * 11 + 50) / 100);
            return;
        }
        dst[off] = (byte) (argb >> 16);
        dst[off + 1] = (byte) (argb >> 8);
        dst[off + 2] = (byte) argb;
        if (size == 4)
            dst[off + 3] = (byte) (argb >>> 24);
    }
}
