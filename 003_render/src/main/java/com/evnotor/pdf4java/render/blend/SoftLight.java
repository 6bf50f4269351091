/*
 * Blends a source onto a destination row in soft light mode, weighted by a per-pixel coverage
 * mask. It handles packed ARGB ints and interleaved RGBA bytes, each from either a source row or
 * one constant color, and it can also write an RGB byte row from an RGBA source. Every method
 * walks count pixels and skips any pixel whose mask byte or scaled source alpha is zero. For the
 * rest it turns source and destination channels into doubles from 0 to 1, picks one of three soft
 * light formulas per channel, and writes rounded 8-bit values back in place. In the ARGB and RGBA
 * paths the new alpha is the union of the coverage-scaled source alpha and the old destination
 * alpha. The methods share no state, and the mask holds one byte per pixel, starting at maskOff.
 */
package com.evnotor.pdf4java.render.blend;

/**
 * Soft light blend mode: composites source pixels or a constant color onto a destination row,
 * weighted by a per-pixel coverage mask.
 */
public class SoftLight extends BlendMode {
    /**
     * Blends count packed ARGB pixels of src, starting at srcOff, into dst starting at dstOff;
     * each int holds alpha in its top byte, then red, green and blue.
     */
    @Override
    public void blendRow(int[] dst, int dstOff, int count, int[] src, int srcOff, byte[] mask, int maskOff) {
        for (int x = 0; x < count; x++) {
            // The mask byte is read unsigned, giving 0 to 255, and zero coverage leaves the
            // destination pixel untouched.
            int m = mask[maskOff + x] & 0xFF;
            if (m == 0) continue;
            int sa = (src[srcOff + x] >> 24) & 0xFF;
            int sr = (src[srcOff + x] >> 16) & 0xFF;
            int sg = (src[srcOff + x] >> 8) & 0xFF;
            int sb = src[srcOff + x] & 0xFF;
            // Dividing by 65025 (255*255) maps channel times coverage into 0 to 1, so a channel of
            // 255 gives 1.0 under mask 255 and about 0.502 under mask 128.
            double pr = (sr * m) / 65025.0;
            double pg = (sg * m) / 65025.0;
            double pb = (sb * m) / 65025.0;
            double pa = (sa * m) / 65025.0;
            // pa is taken from the raw source alpha, and a zero alpha skips the pixel before any
            // destination value is read.
            if (pa <= 0) continue;
            int da = (dst[dstOff + x] >> 24) & 0xFF;
            int dr = (dst[dstOff + x] >> 16) & 0xFF;
            int dg = (dst[dstOff + x] >> 8) & 0xFF;
            int db = dst[dstOff + x] & 0xFF;
            double dr2 = dr / 255.0;
            double dg2 = dg / 255.0;
            double db2 = db / 255.0;
            // a fully transparent destination counts as the smallest alpha so the divisions stay finite
            double da2 = (da != 0 ? da : 1) / 255.0;
            // sa is scaled by coverage only after pa has used the raw value, so coverage enters
            // each of them once; sa 255 with m 128 gives (32640 + 255) >> 8 = 128, and at m 255 sa
            // is kept as it is.
            if (m < 255) sa = ((sa * m) + 255) >> 8;
            double rr, rg, rb;
            // Each channel picks one of three formulas. When twice the source channel is below
            // source alpha, the first branch pulls the backdrop down; otherwise a cubic term is
            // used while eight times the backdrop is at most its alpha, and a square-root term
            // above that. Each branch also adds pr*(1-da2) for the source outside the backdrop and
            // dr2*(1-pa) for the backdrop outside the source. With pr 0.25, pa 1, dr2 0.5 and da2
            // 1, the first branch gives 0.5*(1 - 0.5*0.5) = 0.375, stored as 96.
            if (2 * pr < pa) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa)) + pr * (1 - da2) + dr2 * (1 - pa);
            } else if (8 * dr2 <= da2) {
                // Example: pr 0.75, pa 1, dr2 0.1 and da2 1 give 0.1*(1 + 0.9*0.5*2.2) = 0.199,
                // stored as 51.
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa) * (3 - 8 * (dr2 / da2))) + pr * (1 - da2) + dr2 * (1 - pa);
            } else {
                // Example: pr 0.75, pa 1, dr2 0.25 and da2 1 give 0.25 + (0.5 - 0.25)*0.5 = 0.375,
                // stored as 96.
                rr = dr2 * pa + (Math.sqrt(dr2 / da2) * da2 - dr2) * (2 * pr - pa) + pr * (1 - da2) + dr2 * (1 - pa);
            }
            // Green and blue make the same three-way choice from their own values, and all three
            // channels share the backdrop alpha da2.
            if (2 * pg < pa) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa)) + pg * (1 - da2) + dg2 * (1 - pa);
            } else if (8 * dg2 <= da2) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa) * (3 - 8 * (dg2 / da2))) + pg * (1 - da2) + dg2 * (1 - pa);
            } else {
                rg = dg2 * pa + (Math.sqrt(dg2 / da2) * da2 - dg2) * (2 * pg - pa) + pg * (1 - da2) + dg2 * (1 - pa);
            }
            if (2 * pb < pa) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa)) + pb * (1 - da2) + db2 * (1 - pa);
            } else if (8 * db2 <= da2) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa) * (3 - 8 * (db2 / da2))) + pb * (1 - da2) + db2 * (1 - pa);
            } else {
                rb = db2 * pa + (Math.sqrt(db2 / da2) * da2 - db2) * (2 * pb - pa) + pb * (1 - da2) + db2 * (1 - pa);
            }
            // Alpha is sa + da - sa*da/255 with rounding: sa 128 over da 255 gives 128 + 255 - 128
            // = 255, and sa 255 over da 0 gives 255. Colors are rounded half up, and only their
            // low eight bits are packed.
            dst[dstOff + x] = (((sa + da) - ((sa * da + 255) >> 8)) & 0xFF) << 24
                    | ((int) (rr * 255 + 0.5) & 0xFF) << 16
                    | ((int) (rg * 255 + 0.5) & 0xFF) << 8
                    | ((int) (rb * 255 + 0.5) & 0xFF);
        }
    }

    /**
     * Applies the same blend as blendRow, but one ARGB color stands in for every source pixel, so
     * its channels are unpacked once before the loop.
     */
    @Override
    public void blendConstantRow(int[] dst, int dstOff, int count, int color, byte[] mask, int maskOff) {
        int sa = (color >> 24) & 0xFF;
        int sr = (color >> 16) & 0xFF;
        int sg = (color >> 8) & 0xFF;
        int sb = color & 0xFF;

        for (int x = 0; x < count; x++) {
            int m = mask[maskOff + x] & 0xFF;
            if (m == 0) continue;

            double pr = (sr * m) / 65025.0;
            double pg = (sg * m) / 65025.0;
            double pb = (sb * m) / 65025.0;
            double pa = (sa * m) / 65025.0;
            if (pa <= 0) continue;

            int da = (dst[dstOff + x] >> 24) & 0xFF;
            int dr = (dst[dstOff + x] >> 16) & 0xFF;
            int dg = (dst[dstOff + x] >> 8) & 0xFF;
            int db = dst[dstOff + x] & 0xFF;
            double dr2 = dr / 255.0;
            double dg2 = dg / 255.0;
            double db2 = db / 255.0;
            double da2 = (da != 0 ? da : 1) / 255.0;

            // The coverage-scaled alpha goes into fa and not sa, because sa must keep the full
            // constant alpha for the pixels that follow.
            int fa = m < 255 ? ((sa * m) + 255) >> 8 : sa;

            double rr, rg, rb;
            // Branch selection per channel matches blendRow, with the constant's coverage-scaled
            // channels in pr, pg and pb.
            if (2 * pr < pa) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa)) + pr * (1 - da2) + dr2 * (1 - pa);
            } else if (8 * dr2 <= da2) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa) * (3 - 8 * (dr2 / da2))) + pr * (1 - da2) + dr2 * (1 - pa);
            } else {
                rr = dr2 * pa + (Math.sqrt(dr2 / da2) * da2 - dr2) * (2 * pr - pa) + pr * (1 - da2) + dr2 * (1 - pa);
            }
            if (2 * pg < pa) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa)) + pg * (1 - da2) + dg2 * (1 - pa);
            } else if (8 * dg2 <= da2) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa) * (3 - 8 * (dg2 / da2))) + pg * (1 - da2) + dg2 * (1 - pa);
            } else {
                rg = dg2 * pa + (Math.sqrt(dg2 / da2) * da2 - dg2) * (2 * pg - pa) + pg * (1 - da2) + dg2 * (1 - pa);
            }
            if (2 * pb < pa) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa)) + pb * (1 - da2) + db2 * (1 - pa);
            } else if (8 * db2 <= da2) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa) * (3 - 8 * (db2 / da2))) + pb * (1 - da2) + db2 * (1 - pa);
            } else {
                rb = db2 * pa + (Math.sqrt(db2 / da2) * da2 - db2) * (2 * pb - pa) + pb * (1 - da2) + db2 * (1 - pa);
            }
            dst[dstOff + x] = (((fa + da) - ((fa * da + 255) >> 8)) & 0xFF) << 24
                    | ((int) (rr * 255 + 0.5) & 0xFF) << 16
                    | ((int) (rg * 255 + 0.5) & 0xFF) << 8
                    | ((int) (rb * 255 + 0.5) & 0xFF);
        }
    }

    /**
     * In this byte-array form src and dst interleave R, G, B and A, four bytes per pixel, so pixel
     * x starts at offset + 4*x while the mask still advances one byte per pixel.
     */
    @Override
    public void blendRgbaRow(byte[] dst, int dstOff, int count, byte[] src, int srcOff, byte[] mask, int maskOff) {
        for (int x = 0; x < count; x++) {
            int m = mask[maskOff + x] & 0xFF;
            if (m == 0) continue;
            int sr = src[srcOff + 4 * x] & 0xFF;
            int sg = src[srcOff + 4 * x + 1] & 0xFF;
            int sb = src[srcOff + 4 * x + 2] & 0xFF;
            int sa = src[srcOff + 4 * x + 3] & 0xFF;
            double pr = (sr * m) / 65025.0;
            double pg = (sg * m) / 65025.0;
            double pb = (sb * m) / 65025.0;
            double pa = (sa * m) / 65025.0;
            if (pa <= 0) continue;
            int dr = dst[dstOff + 4 * x] & 0xFF;
            int dg = dst[dstOff + 4 * x + 1] & 0xFF;
            int db = dst[dstOff + 4 * x + 2] & 0xFF;
            // Here alpha is the fourth byte, while in the packed int layout it is the top byte.
            int da = dst[dstOff + 4 * x + 3] & 0xFF;
            double dr2 = dr / 255.0;
            double dg2 = dg / 255.0;
            double db2 = db / 255.0;
            double da2 = (da != 0 ? da : 1) / 255.0;
            if (m < 255) sa = ((sa * m) + 255) >> 8;
            double rr, rg, rb;
            if (2 * pr < pa) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa)) + pr * (1 - da2) + dr2 * (1 - pa);
            } else if (8 * dr2 <= da2) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa) * (3 - 8 * (dr2 / da2))) + pr * (1 - da2) + dr2 * (1 - pa);
            } else {
                rr = dr2 * pa + (Math.sqrt(dr2 / da2) * da2 - dr2) * (2 * pr - pa) + pr * (1 - da2) + dr2 * (1 - pa);
            }
            if (2 * pg < pa) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa)) + pg * (1 - da2) + dg2 * (1 - pa);
            } else if (8 * dg2 <= da2) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa) * (3 - 8 * (dg2 / da2))) + pg * (1 - da2) + dg2 * (1 - pa);
            } else {
                rg = dg2 * pa + (Math.sqrt(dg2 / da2) * da2 - dg2) * (2 * pg - pa) + pg * (1 - da2) + dg2 * (1 - pa);
            }
            if (2 * pb < pa) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa)) + pb * (1 - da2) + db2 * (1 - pa);
            } else if (8 * db2 <= da2) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa) * (3 - 8 * (db2 / da2))) + pb * (1 - da2) + db2 * (1 - pa);
            } else {
                rb = db2 * pa + (Math.sqrt(db2 / da2) * da2 - db2) * (2 * pb - pa) + pb * (1 - da2) + db2 * (1 - pa);
            }
            // The (byte) casts below keep only the low eight bits of these rounded results.
            int fr = (int) (rr * 255 + 0.5);
            int fg = (int) (rg * 255 + 0.5);
            int fb = (int) (rb * 255 + 0.5);
            // This is the same rounded alpha union as the packed path; for example sa 64 over da
            // 128 gives 64 + 128 - ((8192 + 255) >> 8) = 192 - 32 = 160.
            int fa = (sa + da) - ((sa * da + 255) >> 8);
            dst[dstOff + 4 * x] = (byte) fr;
            dst[dstOff + 4 * x + 1] = (byte) fg;
            dst[dstOff + 4 * x + 2] = (byte) fb;
            dst[dstOff + 4 * x + 3] = (byte) fa;
        }
    }

    /**
     * This is the constant-color form of blendRgbaRow: the int color is unpacked in ARGB order,
     * while the destination is read and written in RGBA byte order.
     */
    @Override
    public void blendRgbaConstantRow(byte[] dst, int dstOff, int count, int color, byte[] mask, int maskOff) {
        int ca = (color >> 24) & 0xFF;
        int cr = (color >> 16) & 0xFF;
        int cg = (color >> 8) & 0xFF;
        int cb = color & 0xFF;
        for (int x = 0; x < count; x++) {
            int m = mask[maskOff + x] & 0xFF;
            if (m == 0) continue;
            double pr = (cr * m) / 65025.0;
            double pg = (cg * m) / 65025.0;
            double pb = (cb * m) / 65025.0;
            double pa = (ca * m) / 65025.0;
            if (pa <= 0) continue;
            int dr = dst[dstOff + 4 * x] & 0xFF;
            int dg = dst[dstOff + 4 * x + 1] & 0xFF;
            int db = dst[dstOff + 4 * x + 2] & 0xFF;
            int da = dst[dstOff + 4 * x + 3] & 0xFF;
            double dr2 = dr / 255.0;
            double dg2 = dg / 255.0;
            double db2 = db / 255.0;
            double da2 = (da != 0 ? da : 1) / 255.0;
            // fa first holds the coverage-scaled constant alpha and later becomes the union alpha,
            // while ca itself never changes, so each later pixel starts from the full constant.
            int fa = m < 255 ? ((ca * m) + 255) >> 8 : ca;
            double rr, rg, rb;
            if (2 * pr < pa) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa)) + pr * (1 - da2) + dr2 * (1 - pa);
            } else if (8 * dr2 <= da2) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa) * (3 - 8 * (dr2 / da2))) + pr * (1 - da2) + dr2 * (1 - pa);
            } else {
                rr = dr2 * pa + (Math.sqrt(dr2 / da2) * da2 - dr2) * (2 * pr - pa) + pr * (1 - da2) + dr2 * (1 - pa);
            }
            if (2 * pg < pa) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa)) + pg * (1 - da2) + dg2 * (1 - pa);
            } else if (8 * dg2 <= da2) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa) * (3 - 8 * (dg2 / da2))) + pg * (1 - da2) + dg2 * (1 - pa);
            } else {
                rg = dg2 * pa + (Math.sqrt(dg2 / da2) * da2 - dg2) * (2 * pg - pa) + pg * (1 - da2) + dg2 * (1 - pa);
            }
            if (2 * pb < pa) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa)) + pb * (1 - da2) + db2 * (1 - pa);
            } else if (8 * db2 <= da2) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa) * (3 - 8 * (db2 / da2))) + pb * (1 - da2) + db2 * (1 - pa);
            } else {
                rb = db2 * pa + (Math.sqrt(db2 / da2) * da2 - db2) * (2 * pb - pa) + pb * (1 - da2) + db2 * (1 - pa);
            }
            int fr = (int) (rr * 255 + 0.5);
            int fg = (int) (rg * 255 + 0.5);
            int fb = (int) (rb * 255 + 0.5);
            fa = (fa + da) - ((fa * da + 255) >> 8);
            dst[dstOff + 4 * x] = (byte) fr;
            dst[dstOff + 4 * x + 1] = (byte) fg;
            dst[dstOff + 4 * x + 2] = (byte) fb;
            dst[dstOff + 4 * x + 3] = (byte) fa;
        }
    }

    /**
     * Reads an RGBA source at four bytes per pixel but writes an RGB destination at three bytes
     * per pixel, so there is no destination alpha to read or update.
     */
    @Override
    public void blendRgbRow(byte[] dst, int dstOff, int count, byte[] src, int srcOff, byte[] mask, int maskOff) {
        for (int x = 0; x < count; x++) {
            int m = mask[maskOff + x] & 0xFF;
            if (m == 0) continue;
            int sr = src[srcOff + 4 * x] & 0xFF;
            int sg = src[srcOff + 4 * x + 1] & 0xFF;
            int sb = src[srcOff + 4 * x + 2] & 0xFF;
            int sa = src[srcOff + 4 * x + 3] & 0xFF;
            double pr = (sr * m) / 65025.0;
            double pg = (sg * m) / 65025.0;
            double pb = (sb * m) / 65025.0;
            double pa = (sa * m) / 65025.0;
            if (pa <= 0) continue;
            // The destination is indexed with 3*x, while the source above is indexed with 4*x.
            int dr = dst[dstOff + 3 * x] & 0xFF;
            int dg = dst[dstOff + 3 * x + 1] & 0xFF;
            int db = dst[dstOff + 3 * x + 2] & 0xFF;
            double dr2 = dr / 255.0;
            double dg2 = dg / 255.0;
            double db2 = db / 255.0;
            // an RGB destination is always opaque
            double da2 = 1.0;
            if (m < 255) sa = ((sa * m) + 255) >> 8;
            double rr, rg, rb;
            // With da2 fixed at 1, the pr*(1-da2) terms drop out and dr2/da2 is just dr2, so each
            // formula reduces to the case of an opaque backdrop.
            if (2 * pr < pa) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa)) + pr * (1 - da2) + dr2 * (1 - pa);
            } else if (8 * dr2 <= da2) {
                rr = dr2 * (pa + (1 - (dr2 / da2)) * (2 * pr - pa) * (3 - 8 * (dr2 / da2))) + pr * (1 - da2) + dr2 * (1 - pa);
            } else {
                rr = dr2 * pa + (Math.sqrt(dr2 / da2) * da2 - dr2) * (2 * pr - pa) + pr * (1 - da2) + dr2 * (1 - pa);
            }
            if (2 * pg < pa) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa)) + pg * (1 - da2) + dg2 * (1 - pa);
            } else if (8 * dg2 <= da2) {
                rg = dg2 * (pa + (1 - (dg2 / da2)) * (2 * pg - pa) * (3 - 8 * (dg2 / da2))) + pg * (1 - da2) + dg2 * (1 - pa);
            } else {
                rg = dg2 * pa + (Math.sqrt(dg2 / da2) * da2 - dg2) * (2 * pg - pa) + pg * (1 - da2) + dg2 * (1 - pa);
            }
            if (2 * pb < pa) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa)) + pb * (1 - da2) + db2 * (1 - pa);
            } else if (8 * db2 <= da2) {
                rb = db2 * (pa + (1 - (db2 / da2)) * (2 * pb - pa) * (3 - 8 * (db2 / da2))) + pb * (1 - da2) + db2 * (1 - pa);
            } else {
                rb = db2 * pa + (Math.sqrt(db2 / da2) * da2 - db2) * (2 * pb - pa) + pb * (1 - da2) + db2 * (1 - pa);
            }
            int fr = (int) (rr * 255 + 0.5);
            int fg = (int) (rg * 255 + 0.5);
            int fb = (int) (rb * 255 + 0.5);
            // Only the three color bytes are written, since this output has no alpha channel.
            dst[dstOff + 3 * x] = (byte) fr;
            dst[dstOff + 3 * x + 1] = (byte) fg;
            dst[dstOff + 3 * x + 2] = (byte) fb;
        }
    }
}
