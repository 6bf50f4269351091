package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.MemoryStream;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/// Inflates Flate (zlib) data written piecewise into a memory stream (TIFF Deflate strips).
///
public class FlateEncoder
{
    private final MemoryStream output;
    private final Inflater inflater = new Inflater();
    private final byte[] buffer = new byte[65536];

    public FlateEncoder(MemoryStream output)
    {
        this.output = output;
    }

    /// Inflates count bytes of compressed data at offset; the data inflated so far goes to the output.
    ///
    public void write(byte[] data, int offset, int count)
    {
        inflater.setInput(data, offset, count);
        try
        {
            int n;
            while (!inflater.finished() && (n = inflater.inflate(buffer)) > 0)
            {
                output.write(buffer, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            throw new PDFException("Invalid Flate data.", e);
        }
    }

    /// Starts over for the next compressed block.
    ///
    public void reset()
    {
        inflater.reset();
    }
}
