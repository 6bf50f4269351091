/*
 * Reads unsigned integers low byte first, overriding BinaryReader's big-endian readUInt16 and
 * readUInt32 while reusing its readByte.
 */
package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// Reads little-endian unsigned integers from a stream.
///
public class LittleEndianBinaryReader extends BinaryReader
{
    public LittleEndianBinaryReader(Stream stream)
    {
        super(stream);
    }

    @Override
    public int readUInt16()
    {
        int b0 = readByte();
        return b0 | (readByte() << 8);
    }

    @Override
    public long readUInt32()
    {
        long lo = readUInt16();
        // Casting before the shift keeps high halves of 0x8000 and above positive; e.g. a high
        // half of 0x8000 gives 2147483648.
        return lo | ((long) readUInt16() << 16);
    }
}
