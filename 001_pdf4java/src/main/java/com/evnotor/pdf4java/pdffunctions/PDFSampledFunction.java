package com.evnotor.pdf4java.pdffunctions;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// A type 0 (sampled) function: a grid of /Size samples of /BitsPerSample bits, interpolated
/// linearly in each input dimension; /Encode maps the inputs into the grid and /Decode the
/// samples into the outputs.
public class PDFSampledFunction extends PDFFunction
{
    private byte[] samples;
    private double[] domain;
    private int[] size;
    private int bps;
    private int outputs;
    private double[] encode;
    private double[] decode;

    /// Wraps a sampled function stream.
    public PDFSampledFunction(PDFCosStream cosFunction)
    {
        super(cosFunction);
    }

    /// Reads the parameters and the samples of the stream, once: shadings evaluate the
    /// function at every pixel. The samples are set last, so a stream that fails to load fails
    /// again on the next call.
    private void load()
    {
        domain = getDomain();
        size = cosObject.getAsCosArray(PDFCosNames.Size, new PDFCosArray()).toIntArray();
        bps = (int)cosObject.getAsNumber(new PDFCosName("/BitsPerSample"), 8);
        double[] range = getRange();
        outputs = range.length / 2;
        encode = array("/Encode", null);
        decode = array("/Decode", range);
        samples = ((PDFCosStream)cosObject).getDecodedStream().toArray();
    }

    /// A new /Domain or /Range is read again on the next call.
    @Override
    public void setDomain(double[] value)
    {
        super.setDomain(value);
        samples = null;
    }

    @Override
    public void setRange(double[] value)
    {
        super.setRange(value);
        samples = null;
    }

    @Override
    public double[] calculate(double[] inputValues)
    {
        if (samples == null)
            load();
        // e: the position of each input in the sample grid
        double[] e = new double[size.length];
        for (int i = 0; i < size.length && i < inputValues.length; i++)
        {
            double x = Math.max(domain[2 * i], Math.min(domain[2 * i + 1], inputValues[i]));
            double e0 = encode != null ? encode[2 * i] : 0;
            double e1 = encode != null ? encode[2 * i + 1] : size[i] - 1;
            double span = domain[2 * i + 1] - domain[2 * i];
            e[i] = Math.max(0, Math.min(size[i] - 1, e0 + (span != 0 ? (x - domain[2 * i]) * (e1 - e0) / span : 0)));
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
                int low = (int)Math.floor(e[i]);
                int high = Math.min(low + 1, size[i] - 1);
                boolean up = (corner >> i & 1) == 1;
                weight *= up ? e[i] - low : 1 - (e[i] - low);
                index += (up ? high : low) * stride;
                stride *= size[i];
            }
            for (int j = 0; weight > 0 && j < outputs; j++)
                out[j] += weight * sample((index * outputs + j) * bps, bps) / ((1L << bps) - 1);
        }
        for (int j = 0; j < outputs; j++)
            out[j] = decode[2 * j] + out[j] * (decode[2 * j + 1] - decode[2 * j]);
        return clipToRange(out);
    }

    private long sample(long bit, int bps)
    {
        long value = 0;
        for (int i = 0; i < bps; i++, bit++)
        {
            int b = (int)(bit >> 3) < samples.length ? samples[(int)(bit >> 3)] : 0;
            value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    private double[] array(String key, double[] def)
    {
        PDFCosArray array = cosObject.getAsCosArray(new PDFCosName(key), null);
        return array != null ? array.toDoubleArray() : def;
    }
}
