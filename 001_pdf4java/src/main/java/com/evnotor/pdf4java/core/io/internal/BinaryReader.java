package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// Reads big-endian unsigned integers from a stream.
///
public class BinaryReader
{
    protected final Stream stream;

    public BinaryReader(Stream stream)
    {
        this.stream = stream;
    }

    /// Gets the stream being read.
    ///
    public Stream getStream()
    {
        return stream;
    }

    /// Reads one byte, 0..255.
    ///
    public int readByte()
    {
        int b = stream.readByte();
        if (b < 0)
        {
            throw new IndexOutOfBoundsException("End of stream.");
        }
        return b;
    }

    /// Reads an unsigned 16-bit integer.
    ///
    public int readUInt16()
    {
        int b0 = readByte();
        return (b0 << 8) | readByte();
    }

    /// Reads an unsigned 32-bit integer.
    ///
    public long readUInt32()
    {
        long hi = readUInt16();
        return (hi << 16) | readUInt16();
    }
}
