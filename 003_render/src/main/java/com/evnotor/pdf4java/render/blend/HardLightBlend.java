/*
 * Blends source colour onto destination pixels with a hard-light rule, over packed ARGB ints, RGBA
 * bytes, RGB bytes and gray bytes. Each method walks n pixels from the given offsets and reads one
 * coverage byte per pixel from the mask. It scales the source by that coverage, then picks a
 * multiply-like or screen-like formula for each channel by comparing that channel with the source
 * alpha. It writes the result back into the same destination slot. The "Pixels" variants read a
 * source array alongside the destination, while the "Color" variants apply one packed colour to
 * every pixel.
 */
package com.evnotor.pdf4java.render.blend;

/** Hard Light — B(dst,src) decided by src. */
public class HardLightBlend extends BlendMode {
    /**
     * Source and destination are packed 0xAARRGGBB ints indexed by the offset plus i, and mask is
     * indexed by mOff plus i.
     */
    @Override
    public void blendArgbPixels(int[] dst, int dstOff, int n, int[] src, int srcOff, byte[] mask, int mOff) {
        for (int i = 0; i < n; i++) {
            // Zero coverage leaves the destination pixel exactly as it was, so masked-out pixels
            // cost one read.
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sa = (src[srcOff + i] >> 24) & 0xFF;
            int sr = (src[srcOff + i] >> 16) & 0xFF;
            int sg = (src[srcOff + i] >> 8) & 0xFF;
            int sb = src[srcOff + i] & 0xFF;
            // Coverage scales the premultiplied source, alpha and colour channels alike. For
            // example sa=255, cov=128 gives (32640+255)>>8 = 128. Full coverage leaves them as read.
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            // After scaling, sa is zero only when the source alpha read was zero, because the +255
            // rounds any nonzero product up to at least 1. A fully transparent source therefore
            // leaves the destination untouched.
            if (sa == 0) continue;
            int da = (dst[dstOff + i] >> 24) & 0xFF;
            int dr = (dst[dstOff + i] >> 16) & 0xFF;
            int dg = (dst[dstOff + i] >> 8) & 0xFF;
            int db = dst[dstOff + i] & 0xFF;
            // oda and osa are the complements used for the parts of each pixel covered by only one
            // layer, and sada is the term where both layers overlap, all in the 0..255*255 range.
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            // Result alpha is the union of both alphas. For example, sa=128 and da=128 give 256 -
            // ((16384+255)>>8) = 256 - 64 = 192.
            int A = sa + da - ((sa * da + 255) >> 8);
            // The multiply-like branch is taken when the source channel is below half its alpha.
            // For example, sr=64, sa=255, dr=200, da=255 gives 2*64*200 = 25600, and the two
            // complement terms are zero, so the stored value is 25600>>8 = 100.
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            // In the screen-like branch, the +255 rounds the later shift upward. For example,
            // sg=255, sa=255, da=255, dg=100 gives 65025 - 0 + 0 + 0 + 255 = 65280, and 65280>>8 =
            // 255.
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            // Each channel sum is on a 255*255 scale, and >>8 brings it back to one byte. Alpha is
            // already a byte and goes into the top eight bits.
            dst[dstOff + i] = ((A & 0xFF) << 24) | (((cr >> 8) & 0xFF) << 16)
                    | (((cg >> 8) & 0xFF) << 8) | ((cb >> 8) & 0xFF);
        }
    }

    /**
     * Same arithmetic as the pixel-array variant, but argb supplies one source colour for all n
     * pixels.
     */
    @Override
    public void blendArgbColor(int[] dst, int dstOff, int n, int argb, byte[] mask, int mOff) {
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            // The colour is unpacked again on every iteration because coverage scaling overwrites
            // sa..sb in place and each pixel's coverage differs.
            int sa = (argb >> 24) & 0xFF;
            int sr = (argb >> 16) & 0xFF;
            int sg = (argb >> 8) & 0xFF;
            int sb = argb & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            if (sa == 0) continue;
            int da = (dst[dstOff + i] >> 24) & 0xFF;
            int dr = (dst[dstOff + i] >> 16) & 0xFF;
            int dg = (dst[dstOff + i] >> 8) & 0xFF;
            int db = dst[dstOff + i] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            int A = sa + da - ((sa * da + 255) >> 8);
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            dst[dstOff + i] = ((A & 0xFF) << 24) | (((cr >> 8) & 0xFF) << 16)
                    | (((cg >> 8) & 0xFF) << 8) | ((cb >> 8) & 0xFF);
        }
    }

    /**
     * Bytes are laid out R, G, B, A, four per pixel, so pixel i starts at offset plus i*4 in both
     * arrays, while the mask still advances one byte per pixel.
     */
    @Override
    public void blendRgbaPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff) {
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sr = src[srcOff + i*4] & 0xFF;
            int sg = src[srcOff + i*4 + 1] & 0xFF;
            int sb = src[srcOff + i*4 + 2] & 0xFF;
            int sa = src[srcOff + i*4 + 3] & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dr = dst[dstOff + i*4] & 0xFF;
            int dg = dst[dstOff + i*4 + 1] & 0xFF;
            int db = dst[dstOff + i*4 + 2] & 0xFF;
            int da = dst[dstOff + i*4 + 3] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            // Alpha is computed from the unmodified sa and da, so computing it after the channels
            // gives the same value as in the ARGB path.
            int A = sa + da - ((sa * da + 255) >> 8);
            dst[dstOff + i*4] = (byte)((cr >> 8) & 0xFF);
            dst[dstOff + i*4 + 1] = (byte)((cg >> 8) & 0xFF);
            dst[dstOff + i*4 + 2] = (byte)((cb >> 8) & 0xFF);
            dst[dstOff + i*4 + 3] = (byte)(A & 0xFF);
        }
    }

    /**
     * One packed ARGB colour is blended into every covered RGBA byte pixel.
     */
    @Override
    public void blendRgbaColor(byte[] dst, int dstOff, int n, int argb, byte[] mask, int mOff) {
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sa = (argb >> 24) & 0xFF;
            int sr = (argb >> 16) & 0xFF;
            int sg = (argb >> 8) & 0xFF;
            int sb = argb & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dr = dst[dstOff + i*4] & 0xFF;
            int dg = dst[dstOff + i*4 + 1] & 0xFF;
            int db = dst[dstOff + i*4 + 2] & 0xFF;
            int da = dst[dstOff + i*4 + 3] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            int A = sa + da - ((sa * da + 255) >> 8);
            dst[dstOff + i*4] = (byte)((cr >> 8) & 0xFF);
            dst[dstOff + i*4 + 1] = (byte)((cg >> 8) & 0xFF);
            dst[dstOff + i*4 + 2] = (byte)((cb >> 8) & 0xFF);
            dst[dstOff + i*4 + 3] = (byte)(A & 0xFF);
        }
    }

    /**
     * The source is read as four-byte RGBA pixels while the destination is three-byte RGB, so the
     * two arrays advance by i*4 and i*3 respectively.
     */
    @Override
    public void blendRgbPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff) {
        // The destination is treated as fully opaque. oda is then zero, which drops the
        // source-only term, and no alpha byte is written back.
        final int da = 255;
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sr = src[srcOff + i*4] & 0xFF;
            int sg = src[srcOff + i*4 + 1] & 0xFF;
            int sb = src[srcOff + i*4 + 2] & 0xFF;
            int sa = src[srcOff + i*4 + 3] & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dr = dst[dstOff + i*3] & 0xFF;
            int dg = dst[dstOff + i*3 + 1] & 0xFF;
            int db = dst[dstOff + i*3 + 2] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            dst[dstOff + i*3] = (byte)((cr >> 8) & 0xFF);
            dst[dstOff + i*3 + 1] = (byte)((cg >> 8) & 0xFF);
            dst[dstOff + i*3 + 2] = (byte)((cb >> 8) & 0xFF);
        }
    }

    /**
     * An RGB destination receives one packed ARGB colour, with the destination treated as opaque
     * as in the pixel-array variant.
     */
    @Override
    public void blendRgbColor(byte[] dst, int dstOff, int n, int argb, byte[] mask, int mOff) {
        final int da = 255;
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sa = (argb >> 24) & 0xFF;
            int sr = (argb >> 16) & 0xFF;
            int sg = (argb >> 8) & 0xFF;
            int sb = argb & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sr = (sr * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; sb = (sb * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dr = dst[dstOff + i*3] & 0xFF;
            int dg = dst[dstOff + i*3 + 1] & 0xFF;
            int db = dst[dstOff + i*3 + 2] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa; int sada = sa * da;
            int cr = (2 * sr < sa) ? 2*sr*dr + sr*oda + dr*osa
                    : sada - 2*(da-dr)*(sa-sr) + sr*oda + dr*osa + 255;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : sada - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            int cb = (2 * sb < sa) ? 2*sb*db + sb*oda + db*osa
                    : sada - 2*(da-db)*(sa-sb) + sb*oda + db*osa + 255;
            dst[dstOff + i*3] = (byte)((cr >> 8) & 0xFF);
            dst[dstOff + i*3 + 1] = (byte)((cg >> 8) & 0xFF);
            dst[dstOff + i*3 + 2] = (byte)((cb >> 8) & 0xFF);
        }
    }

    /**
     * The source holds two bytes per pixel (gray then alpha), and the destination holds one gray
     * byte per pixel with implied full alpha.
     */
    @Override
    public void blendGrayAlphaPixels(byte[] dst, int dstOff, int n, byte[] src, int srcOff, byte[] mask, int mOff) {
        final int da = 255;
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sg = src[srcOff + i*2] & 0xFF;
            int sa = src[srcOff + i*2 + 1] & 0xFF;
            // Only gray and alpha exist here, so coverage scales just those two values.
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dg = dst[dstOff + i] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa;
            // hardlight on gray: src selects multiply vs screen
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : (sa*da) - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            dst[dstOff + i] = (byte)((cg >> 8) & 0xFF);
        }
    }

    /**
     * gray carries alpha in bits 8..15 and the gray level in bits 0..7, and that value is applied
     * to every covered pixel.
     */
    @Override
    public void blendGrayColor(byte[] dst, int dstOff, int n, int gray, byte[] mask, int mOff) {
        final int da = 255;
        for (int i = 0; i < n; i++) {
            int cov = mask[mOff + i] & 0xFF; if (cov == 0) continue;
            int sa = (gray >> 8) & 0xFF;
            int sg = gray & 0xFF;
            if (cov < 255) { sa = (sa * cov + 255) >> 8; sg = (sg * cov + 255) >> 8; }
            if (sa == 0) continue;
            int dg = dst[dstOff + i] & 0xFF;
            int oda = 255 - da; int osa = 255 - sa;
            int cg = (2 * sg < sa) ? 2*sg*dg + sg*oda + dg*osa
                    : (sa*da) - 2*(da-dg)*(sa-sg) + sg*oda + dg*osa + 255;
            // Only the blended gray byte is stored, because the destination has no alpha channel
            // to update.
            dst[dstOff + i] = (byte)((cg >> 8) & 0xFF);
        }
    }
}
