package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.io.Stream;

import java.util.HashMap;

/// LZW encoder (PDF LZWDecode, EarlyChange 1).
///
public class LZWEncoder
{
    private final PDFCosDictionary parms;
    private final String name;

    /// Creates an encoder.
    ///
    /// @param parms Encode parameters (may be null).
    /// @param name A name of the encoder (may be empty).
    public LZWEncoder(PDFCosDictionary parms, String name)
    {
        this.parms = parms;
        this.name = name;
    }

    /// Encodes input from its position to the end into output.
    ///
    public void encode(Stream input, Stream output)
    {
        HashMap<Long, Integer> table = new HashMap<>();
        int next = 258;
        long[] bits = { 0, 0 };
        write(output, bits, 256, 9);
        int prefix = input.readByte();
        int b;
        while (prefix >= 0 && (b = input.readByte()) >= 0)
        {
            long key = ((long) prefix << 8) | b;
            Integer code = table.get(key);
            if (code != null)
            {
                prefix = code;
                continue;
            }
            write(output, bits, prefix, codeLength(next));
            table.put(key, next++);
            if (next >= 4094)
            {
                write(output, bits, 256, codeLength(next));
                table.clear();
                next = 258;
            }
            prefix = b;
        }
        if (prefix >= 0)
        {
            write(output, bits, prefix, codeLength(next));
            next++;
        }
        write(output, bits, 257, codeLength(next));
        if (bits[1] > 0)
        {
            output.writeByte((byte) (bits[0] << (8 - bits[1])));
        }
    }

    /// The code length the decoder reads with when its table will next get entry number next - 1 (EarlyChange 1);
    /// the decoder passes its table size plus its EarlyChange.
    ///
    static int codeLength(int next)
    {
        return next >= 2048 ? 12 : next >= 1024 ? 11 : next >= 512 ? 10 : 9;
    }

    /// Appends a code of codeLength bits; bits holds the pending bits and their count.
    ///
    private static void write(Stream output, long[] bits, int code, int codeLength)
    {
        bits[0] = (bits[0] << codeLength) | code;
        bits[1] += codeLength;
        while (bits[1] >= 8)
        {
            bits[1] -= 8;
            output.writeByte((byte) (bits[0] >> bits[1]));
        }
        bits[0] &= (1L << bits[1]) - 1;
    }
}
