package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.io.Stream;

import java.util.zip.Deflater;

/// Compresses data written piecewise with Flate (zlib) into a stream.
///
public class FlateWriter
{
    private final Stream output;
    private final Deflater deflater = new Deflater();
    private final byte[] buffer = new byte[65536];

    public FlateWriter(Stream output)
    {
        this.output = output;
    }

    /// Compresses count bytes of data at offset; the compressed bytes ready so far go to the output.
    ///
    public void write(byte[] data, int offset, int count)
    {
        deflater.setInput(data, offset, count);
        while (!deflater.needsInput())
        {
            drain();
        }
    }

    /// Ends the compressed data and writes the rest of it.
    ///
    public void finish()
    {
        deflater.finish();
        while (!deflater.finished())
        {
            drain();
        }
        deflater.end();
    }

    private void drain()
    {
        int n = deflater.deflate(buffer);
        if (n > 0)
        {
            output.write(buffer, 0, n);
        }
    }
}
