/*
 * Computes the Hue blend for whole colours, using double intermediates and rounding and clamping
 * each channel back to 0..255.
 */
package com.evnotor.pdf4java.render.blend;

/// Hue: the hue of the source with the saturation and luminosity of the backdrop.
public class HueBlendRenderer extends BlendMode
{
    @Override
    protected int blendColor(int s, int b)
    {
        int[] c = { s >> 16 & 0xFF, s >> 8 & 0xFF, s & 0xFF };
        int[] d = { b >> 16 & 0xFF, b >> 8 & 0xFF, b & 0xFF };
        // SetSat(Cs, Sat(Cb)): the source channels stretched to the backdrop saturation
        int min = Math.min(c[0], Math.min(c[1], c[2]));
        int max = Math.max(c[0], Math.max(c[1], c[2]));
        int sat = Math.max(d[0], Math.max(d[1], d[2])) - Math.min(d[0], Math.min(d[1], d[2]));
        double[] r = new double[3];
        for (int i = 0; i < 3; i++)
            r[i] = max > min ? (c[i] - min) * sat / (double) (max - min) : 0;
        // SetLum(.., Lum(Cb)), then ClipColor
        double delta = lum(d[0], d[1], d[2]) - lum(r[0], r[1], r[2]);
        double l = lum(r[0], r[1], r[2]) + delta;
        double n = Math.min(r[0], Math.min(r[1], r[2])) + delta;
        double x = Math.max(r[0], Math.max(r[1], r[2])) + delta;
        int result = 0;
        for (int i = 0; i < 3; i++)
        {
            double v = r[i] + delta;
            // A channel below 0 pulls every channel toward l until the smallest reaches 0; for
            // example, l 10, n -10 and v -10 give 10 + (-20) x 10 / 20 = 0.
            if (n < 0)
                v = l + (v - l) * l / (l - n);
            // Likewise, pulls the largest channel down to 255 when x overshoots.
            if (x > 255)
                v = l + (v - l) * (255 - l) / (x - l);
            result = result << 8 | (int) Math.max(0, Math.min(255, Math.round(v)));
        }
        return result;
    }

    private static double lum(double r, double g, double b)
    {
        return 0.3 * r + 0.59 * g + 0.11 * b;
    }
}
