package com.evnotor.pdf4java.core.encodings;

/// A codespace range of a CMap: codes of numBytes bytes, each byte between the bytes of low and high.
///
public class PDFCmapCodespace
{
    private final int numBytes;
    private final int low;
    private final int high;

    public PDFCmapCodespace(int numBytes, int low, int high)
    {
        this.numBytes = numBytes;
        this.low = low;
        this.high = high;
    }

    public int getNumBytes()
    {
        return numBytes;
    }

    /// Gets whether a code of numBytes bytes lies in the codespace, byte by byte.
    ///
    public boolean contains(int code, int numBytes)
    {
        if (numBytes != this.numBytes)
        {
            return false;
        }
        for (int shift = 0; shift < 8 * numBytes; shift += 8)
        {
            int b = (code >>> shift) & 0xff;
            if (b < ((low >>> shift) & 0xff) || b > ((high >>> shift) & 0xff))
            {
                return false;
            }
        }
        return true;
    }
}
