package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// Reads bits, most significant first, from a stream.
///
public class BitStreamReader
{
    private final Stream stream;
    private int current;
    private int bitsLeft;

    public BitStreamReader(Stream stream)
    {
        this.stream = stream;
    }

    /// Drops the bits left of the current byte, so the next read starts on a byte boundary.
    ///
    public void init()
    {
        bitsLeft = 0;
    }

    /// Reads count bits (at most 32); missing bits past the end read as 0.
    ///
    public int readBits(int count)
    {
        int result = 0;
        for (int i = 0; i < count; i++)
        {
            if (bitsLeft == 0)
            {
                current = Math.max(stream.readByte(), 0);
                bitsLeft = 8;
            }
            bitsLeft--;
            result = (result << 1) | ((current >> bitsLeft) & 1);
        }
        return result;
    }
}
