package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.pdffunctions.PDFPostScriptFunction;

/// Evaluates the tint transform of a Separation or DeviceN colour space: a PDF function of type
/// 0 (sampled), 2 (exponential), 3 (stitching) or 4 (PostScript), or an array of 1-output
/// functions.
final class TintTransform
{
    private final PDFCosObject function;
    private PDFPostScriptFunction postScript;
    private byte[] samples;

    TintTransform(PDFCosObject function)
    {
        this.function = function;
    }

    /// Calculates the outputs, clipped to the function's range.
    double[] calculate(double[] in)
    {
        if (function instanceof PDFCosArray)
        {
            PDFCosArray array = (PDFCosArray) function;
            double[] out = new double[array.length()];
            for (int i = 0; i < out.length; i++)
                out[i] = new TintTransform(array.get(i)).calculate(in)[0];
            return out;
        }
        return calculate((PDFCosDictionary) function, in);
    }

    private double[] calculate(PDFCosDictionary f, double[] in)
    {
        double[] domain = array(f, "/Domain", null);
        double[] x = new double[in.length];
        for (int i = 0; i < x.length; i++)
            x[i] = domain != null && domain.length > 2 * i + 1 ? clip(in[i], domain[2 * i], domain[2 * i + 1]) : in[i];
        double[] out;
        switch ((int) f.getAsNumber(PDFCosNames.FunctionType, -1))
        {
            case 0:
                out = sampled((PDFCosStream) f, x, domain);
                break;
            case 2:
            {
                double[] c0 = array(f, "/C0", new double[] { 0 });
                double[] c1 = array(f, "/C1", new double[] { 1 });
                double n = f.getAsNumber(PDFCosNames.N, 1);
                out = new double[c0.length];
                for (int i = 0; i < out.length; i++)
                    out[i] = c0[i] + Math.pow(x[0], n) * (c1[i] - c0[i]);
                break;
            }
            case 3:
            {
                PDFCosArray functions = f.getAsCosArray(PDFCosNames.getMatchingName("/Functions"), new PDFCosArray());
                double[] bounds = array(f, "/Bounds", new double[0]);
                double[] encode = array(f, "/Encode", new double[2 * functions.length()]);
                int k = 0;
                while (k < bounds.length && x[0] >= bounds[k])
                    k++;
                double low = k == 0 ? domain[0] : bounds[k - 1];
                double high = k == bounds.length ? domain[1] : bounds[k];
                double t = high > low ? encode[2 * k] + (x[0] - low) * (encode[2 * k + 1] - encode[2 * k]) / (high - low) : encode[2 * k];
                out = new TintTransform(functions.get(k)).calculate(new double[] { t });
                break;
            }
            case 4:
                if (postScript == null)
                    postScript = new PDFPostScriptFunction(f);
                out = postScript.calculate(x);
                break;
            default:
                out = x;
                break;
        }
        double[] range = array(f, "/Range", null);
        for (int i = 0; range != null && i < out.length && 2 * i + 1 < range.length; i++)
            out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
        return out;
    }

    /// A sampled function, interpolated linearly in each input dimension.
    private double[] sampled(PDFCosStream f, double[] x, double[] domain)
    {
        if (samples == null)
            samples = f.getDecodedStream().toArray();
        int[] size = f.getAsCosArray(PDFCosNames.Size, new PDFCosArray()).toIntArray();
        int bps = (int) f.getAsNumber(PDFCosNames.getMatchingName("/BitsPerSample"), 8);
        double[] range = array(f, "/Range", new double[0]);
        int outputs = range.length / 2;
        double[] encode = array(f, "/Encode", null);
        double[] decode = array(f, "/Decode", range);
        // e: the position of each input in the sample grid
        double[] e = new double[x.length];
        for (int i = 0; i < x.length && i < size.length; i++)
        {
            double e0 = encode != null ? encode[2 * i] : 0;
            double e1 = encode != null ? encode[2 * i + 1] : size[i] - 1;
            double span = domain[2 * i + 1] - domain[2 * i];
            e[i] = clip(e0 + (span != 0 ? (x[i] - domain[2 * i]) * (e1 - e0) / span : 0), 0, size[i] - 1);
        }
        double[] out = new double[outputs];
        // sum over the 2^m corners of the cell around e
        for (int corner = 0; corner < (1 << size.length); corner++)
        {
            double weight = 1;
            long index = 0;
            long stride = 1;
            for (int i = 0; i < size.length; i++)
            {
                int low = (int) Math.floor(e[i]);
                int high = Math.min(low + 1, size[i] - 1);
                double frac = e[i] - low;
                boolean up = (corner >> i & 1) == 1;
                weight *= up ? frac : 1 - frac;
                index += (up ? high : low) * stride;
                stride *= size[i];
            }
            for (int j = 0; weight > 0 && j < outputs; j++)
                out[j] += weight * sample((index * outputs + j) * bps, bps) / ((1L << bps) - 1);
        }
        for (int j = 0; j < outputs; j++)
            out[j] = decode[2 * j] + out[j] * (decode[2 * j + 1] - decode[2 * j]);
        return out;
    }

    private long sample(long bit, int bps)
    {
        long value = 0;
        for (int i = 0; i < bps; i++, bit++)
        {
            int b = (int) (bit >> 3) < samples.length ? samples[(int) (bit >> 3)] : 0;
            value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    private static double[] array(PDFCosDictionary f, String key, double[] def)
    {
        PDFCosArray a = f.getAsCosArray(PDFCosNames.getMatchingName(key), null);
        return a != null ? a.toDoubleArray() : def;
    }

    private static double clip(double v, double min, double max)
    {
        return Math.max(min, Math.min(max, v));
    }
}
