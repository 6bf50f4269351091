/*
 * Encodes a packed 1-bit image as two-dimensional fax data with the code tables of CcittCodes.
 * encode turns each row into its changing elements, the positions where the colour flips, and
 * encodeRow codes them against the previous row's with pass, vertical and horizontal modes.
 * bitBuffer and bitCount carry pending bits across codes and rows; each encode call starts a fresh
 * output but reads data on from its current position.
 */
package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// CCITT Group 4 fax encoder of 1-bit images.
///
public class CcittEncoder
{
    private final int width;
    private final int height;
    private final Stream data;
    private final boolean blackIs1;

    private PDFBlockStream output;
    private int bitBuffer;
    private int bitCount;

    /// Creates an encoder of the rows of a 1-bit image.
    ///
    /// @param data The packed rows, read from the position.
    /// @param blackIs1 Whether 1 bits are black.
    public CcittEncoder(int width, int height, Stream data, boolean blackIs1)
    {
        this.width = width;
        this.height = height;
        this.data = data;
        this.blackIs1 = blackIs1;
    }

    /// Encodes the image.
    ///
    public PDFStream encode()
    {
        output = new PDFBlockStream();
        bitBuffer = 0;
        bitCount = 0;
        byte[] row = new byte[(width + 7) / 8];
        // changing elements of the reference and the current row, two sentinels after the last
        int[] reference = new int[width + 2];
        int[] current = new int[width + 2];
        int referenceCount = 0;
        // Both sentinels at width with no changes make the first row code against an all-white
        // row.
        reference[0] = reference[1] = width;
        for (int y = 0; y < height; y++)
        {
            int n = data.readFully(row, 0, row.length);
            // Bytes past those read get the white value, so a short input codes as white.
            java.util.Arrays.fill(row, n, row.length, blackIs1 ? 0 : (byte) 0xFF);
            int count = 0;
            boolean black = false;
            for (int x = 0; x < width; x++)
            {
                boolean pixelBlack = (((row[x >> 3] >> (7 - (x & 7))) & 1) == 1) == blackIs1;
                if (pixelBlack != black)
                {
                    // Even indices start black runs and odd ones white runs: pixels W W B B B W W
                    // W give [2, 5].
                    current[count++] = x;
                    black = pixelBlack;
                }
            }
            // Sentinels at width let a1, a2, b1 and b2 always index a value; count is at most
            // width, so width + 2 slots suffice.
            current[count] = current[count + 1] = width;
            encodeRow(reference, referenceCount, current, count);
            int[] t = reference;
            reference = current;
            current = t;
            referenceCount = count;
        }
        // end of facsimile block: two end-of-line codes
        writeBits(1, 12);
        writeBits(1, 12);
        // Zero bits pad the last partial byte so writeBits flushes it.
        if (bitCount > 0)
            writeBits(0, 8 - bitCount);
        output.setPosition(0);
        return output;
    }

    private void encodeRow(int[] reference, int referenceCount, int[] current, int count)
    {
        int a0 = -1;
        boolean white = true;
        int i = 0;
        int j = 0;
        while (a0 < width)
        {
            // a1: the next change right of a0; b1 as the decoder finds it
            while (j < count && current[j] <= a0)
                j++;
            int a1 = current[j];
            i = CcittCodes.findB1(reference, referenceCount, i, a0, white);
            int b1 = reference[i];
            int b2 = reference[i + 1];
            // Pass mode: b2 lies left of a1, so a0 jumps to b2 with its colour unchanged.
            if (b2 < a1)
            {
                writeCode(CcittCodes.MODES[CcittCodes.PASS]);
                a0 = b2;
            }
            else if (Math.abs(a1 - b1) <= 3)
            {
                int delta = a1 - b1;
                // Delta 2 selects index 4 (VR2); delta -2 selects 2 + 3 + 2 = 7 (VL2).
                writeCode(CcittCodes.MODES[delta >= 0 ? CcittCodes.VERTICAL_0 + delta : CcittCodes.VERTICAL_0 + 3 - delta]);
                a0 = a1;
                white = !white;
            }
            else
            {
                int a2 = current[j + 1];
                writeCode(CcittCodes.MODES[CcittCodes.HORIZONTAL]);
                // At row start a0 is -1 and counts from 0: a1 10 and a2 20 give runs 10 and 10,
                // and the colour stays as it was.
                writeRun(a1 - Math.max(a0, 0), white);
                writeRun(a2 - a1, !white);
                a0 = a2;
            }
        }
    }

    private void writeRun(int run, boolean white)
    {
        // Run 3000 gives the 2560 code, then 440 / 64 = 6 selects the 384 make-up code, then
        // terminating code 56; a terminating code always ends the run.
        while (run >= 2560)
        {
            writeCode(CcittCodes.EXTENDED_MAKEUP[CcittCodes.EXTENDED_MAKEUP.length - 1]);
            run -= 2560;
        }
        if (run >= 64)
        {
            int makeup = run / 64;
            writeCode(makeup >= 28 ? CcittCodes.EXTENDED_MAKEUP[makeup - 28]
                : (white ? CcittCodes.WHITE_MAKEUP : CcittCodes.BLACK_MAKEUP)[makeup - 1]);
            run -= makeup * 64;
        }
        writeCode((white ? CcittCodes.WHITE_TERMINATING : CcittCodes.BLACK_TERMINATING)[run]);
    }

    private void writeCode(String code)
    {
        writeBits(Integer.parseInt(code, 2), code.length());
    }

    private void writeBits(int value, int count)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            bitBuffer = (bitBuffer << 1) | ((value >> i) & 1);
            if (++bitCount == 8)
            {
                output.writeByte((byte) bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }
}
