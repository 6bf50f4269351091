package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;

/// LZW decoder (PDF LZWDecode and TIFF LZW). The decoder keeps its state between calls of
/// decodeTo, so data can be fed block by block.
///
public class LZWDecoder
{
    private static final int CLEAR_TABLE = 256;
    private static final int END_OF_DATA = 257;

    private final byte[][] table = new byte[4096][];
    private int tableSize;
    private int codeLength;
    private byte[] previous;
    private long bitBuffer;
    private int bitCount;
    private boolean endOfData;
    private int earlyChange = 1;
    private boolean incremental;

    /// Creates a decoder with the given decode parameters (EarlyChange; may be null).
    ///
    public LZWDecoder(PDFCosDictionary parms)
    {
        this(parms, false);
    }

    /// Creates a decoder; incremental marks a decoder fed block by block through decodeTo.
    ///
    public LZWDecoder(PDFCosDictionary parms, boolean incremental)
    {
        for (int i = 0; i < 256; i++)
        {
            table[i] = new byte[] { (byte) i };
        }
        reinit(parms, incremental);
    }

    /// Sets new parameters and starts over.
    ///
    public void reinit(PDFCosDictionary parms, boolean incremental)
    {
        this.earlyChange = parms != null ? (int) parms.getAsNumber(PDFCosNames.getMatchingName("/EarlyChange"), 1) : 1;
        this.incremental = incremental;
        initialize();
    }

    public boolean getIncremental()
    {
        return incremental;
    }

    /// Starts over: empty table, no pending bits.
    ///
    public void initialize()
    {
        clearTable();
        resetState();
    }

    /// Empties the code table.
    ///
    public void clearTable()
    {
        tableSize = 258;
        codeLength = 9;
        previous = null;
    }

    /// Drops the pending bits and the end-of-data mark.
    ///
    public void resetState()
    {
        bitBuffer = 0;
        bitCount = 0;
        endOfData = false;
    }

    /// Decodes input from its position to the end.
    ///
    public PDFBlockStream decode(Stream input)
    {
        PDFBlockStream output = new PDFBlockStream();
        decode(input, output);
        output.setPosition(0);
        return output;
    }

    /// Decodes input from its position to the end into output, starting over first.
    ///
    public void decode(Stream input, Stream output)
    {
        initialize();
        decodeTo(input, output);
    }

    /// Decodes input from its position to the end into output, continuing the current state.
    ///
    public void decodeTo(Stream input, Stream output)
    {
        int b;
        while (!endOfData && (b = input.readByte()) >= 0)
        {
            bitBuffer = ((bitBuffer << 8) | b) & 0xFFFFFFL;
            bitCount += 8;
            while (!endOfData && bitCount >= codeLength)
            {
                int code = (int) (bitBuffer >> (bitCount - codeLength)) & ((1 << codeLength) - 1);
                bitCount -= codeLength;
                process(code, output);
            }
        }
    }

    private void process(int code, Stream output)
    {
        if (code == CLEAR_TABLE)
        {
            clearTable();
            return;
        }
        if (code == END_OF_DATA)
        {
            endOfData = true;
            return;
        }
        byte[] entry;
        if (code < tableSize)
        {
            entry = table[code];
        }
        else if (code == tableSize && previous != null)
        {
            entry = append(previous, previous[0]);
        }
        else
        {
            endOfData = true;
            return;
        }
        output.write(entry, 0, entry.length);
        if (previous != null && tableSize < table.length)
        {
            table[tableSize++] = append(previous, entry[0]);
        }
        previous = entry;
        codeLength = LZWEncoder.codeLength(tableSize + earlyChange);
    }

    private static byte[] append(byte[] data, byte b)
    {
        byte[] result = new byte[data.length + 1];
        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = b;
        return result;
    }
}
