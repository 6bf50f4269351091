package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// CCITT Group 3 and Group 4 fax decoder (PDF CCITTFaxDecode and TIFF fax compressions).
///
public class CCITTFaxDecoder
{
    private final PDFCosDictionary parms;

    private byte[] data = new byte[0];
    private long bitPosition;

    /// Creates a decoder with the given decode parameters (K, Columns, Rows, BlackIs1, ...).
    ///
    public CCITTFaxDecoder(PDFCosDictionary parms)
    {
        this.parms = parms;
    }

    public PDFCosDictionary getParms()
    {
        return parms;
    }

    /// Decodes input from its position to the end.
    ///
    public PDFStream decode(PDFStream input)
    {
        PDFBlockStream output = new PDFBlockStream();
        decode(input, output);
        output.setPosition(0);
        return output;
    }

    /// Decodes input from its position to the end into output.
    ///
    public void decode(Stream input, PDFStream output)
    {
        data = input.readToEnd();
        bitPosition = 0;

        int k = (int) number("/K", 0);
        int columns = (int) number("/Columns", 1728);
        int rows = (int) number("/Rows", 0);
        boolean blackIs1 = parms != null && parms.getAsBool(PDFCosNames.BlackIs1, false);
        boolean byteAlign = parms != null && parms.getAsBool(PDFCosNames.getMatchingName("/EncodedByteAlign"), false);
        if (columns <= 0)
            return;

        // changing elements of the reference and the current row, two sentinels after the last
        int[] reference = new int[columns + 3];
        int[] current = new int[columns + 3];
        int referenceCount = 0;
        reference[0] = reference[1] = columns;
        byte[] row = new byte[(columns + 7) / 8];
        for (int y = 0; rows <= 0 || y < rows; y++)
        {
            boolean twoDimensional = k < 0;
            if (k >= 0)
            {
                // byte-aligned modified Huffman rows without end-of-line codes (TIFF) are not
                // searched for them: fill bits and a row's first code could look like one
                boolean endOfLines = k > 0 || !byteAlign || parms.getAsBool(PDFCosNames.getMatchingName("/EndOfLine"), false);
                if (!(endOfLines && skipEndOfLines()) && byteAlign)
                    bitPosition = (bitPosition + 7) & ~7L;
                if (k > 0)
                    twoDimensional = readBits(1) == 0;
            }
            else if (byteAlign)
                bitPosition = (bitPosition + 7) & ~7L;
            if (bitPosition >= data.length * 8L)
                break;
            int count = twoDimensional ? decodeRow2D(reference, referenceCount, current, columns)
                : decodeRow1D(current, columns);
            if (count < 0)
                break;
            current[count] = current[count + 1] = columns;

            // fill the row: white up to the first change, then alternating
            java.util.Arrays.fill(row, blackIs1 ? 0 : (byte) 0xFF);
            for (int i = 0; i < count; i += 2)
            {
                for (int x = current[i]; x < current[i + 1] && x < columns; x++)
                    row[x >> 3] ^= (byte) (0x80 >> (x & 7));
            }
            output.write(row, 0, row.length);

            int[] t = reference;
            reference = current;
            current = t;
            referenceCount = count;
        }
    }

    /// Starts over for the next strip.
    ///
    public void reset()
    {
        data = new byte[0];
        bitPosition = 0;
    }

    private double number(String key, double def)
    {
        return parms != null ? parms.getAsNumber(PDFCosNames.getMatchingName(key), def) : def;
    }

    /// Decodes one row of modified Huffman runs; returns the number of changing elements or -1.
    private int decodeRow1D(int[] changes, int columns)
    {
        int a = 0;
        int count = 0;
        boolean white = true;
        while (a < columns)
        {
            int run = readRun(white);
            if (run < 0 || count >= changes.length - 2)
                return -1;
            a = Math.min(columns, a + run);
            changes[count++] = a;
            white = !white;
        }
        return count;
    }

    /// Decodes one two-dimensional row against the reference row; returns the number of changing
    /// elements or -1 at the end of the data.
    private int decodeRow2D(int[] reference, int referenceCount, int[] changes, int columns)
    {
        int a0 = -1;
        boolean white = true;
        int count = 0;
        int i = 0;
        while (a0 < columns)
        {
            i = CcittCodes.findB1(reference, referenceCount, i, a0, white);
            int b1 = reference[i];
            int b2 = reference[i + 1];
            int code = CcittCodes.MODE_LOOKUP[peekBits(7)];
            if (code == 0 || count >= changes.length - 2)
                return -1;
            bitPosition += code >> 16;
            int mode = code & 0xFFFF;
            if (mode == CcittCodes.PASS)
            {
                a0 = b2;
            }
            else if (mode == CcittCodes.HORIZONTAL)
            {
                int run1 = readRun(white);
                int run2 = run1 < 0 ? -1 : readRun(!white);
                if (run2 < 0)
                    return -1;
                int a1 = Math.min(columns, Math.max(a0, 0) + run1);
                a0 = Math.min(columns, a1 + run2);
                changes[count++] = a1;
                changes[count++] = a0;
            }
            else
            {
                // V0, VR1..VR3, VL1..VL3
                int delta = mode <= 5 ? mode - CcittCodes.VERTICAL_0 : CcittCodes.VERTICAL_0 + 3 - mode;
                a0 = Math.max(0, Math.min(columns, b1 + delta));
                changes[count++] = a0;
                white = !white;
            }
        }
        return count;
    }

    /// Reads one run of make-up codes and a terminating code; -1 for an invalid code.
    private int readRun(boolean white)
    {
        int total = 0;
        while (true)
        {
            int code = (white ? CcittCodes.WHITE_LOOKUP : CcittCodes.BLACK_LOOKUP)[peekBits(13)];
            if (code == 0)
                return -1;
            bitPosition += code >> 16;
            int run = code & 0xFFFF;
            total += run;
            if (run < 64)
                return total;
        }
    }

    /// Skips end-of-line codes (eleven or more zero bits and a one); true when one was found.
    private boolean skipEndOfLines()
    {
        boolean found = false;
        while (true)
        {
            long p = bitPosition;
            int zeros = 0;
            while (p < data.length * 8L && bit(p) == 0)
            {
                p++;
                zeros++;
            }
            if (zeros < 11 || p >= data.length * 8L)
                return found;
            bitPosition = p + 1;
            found = true;
        }
    }

    private int bit(long p)
    {
        return (data[(int) (p >> 3)] >> (7 - (int) (p & 7))) & 1;
    }

    /// Gets the next count bits without consuming them; bits past the end read as 0.
    private int peekBits(int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++)
        {
            long p = bitPosition + i;
            value = (value << 1) | (p < data.length * 8L ? bit(p) : 0);
        }
        return value;
    }

    private int readBits(int count)
    {
        int value = peekBits(count);
        bitPosition += count;
        return value;
    }
}
