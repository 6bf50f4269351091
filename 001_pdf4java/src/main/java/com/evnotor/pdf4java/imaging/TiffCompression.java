package com.evnotor.pdf4java.imaging;

import com.evnotor.pdf4java.graphics.images.exceptions.TiffDecodeException;

/// Compression schemes of TIFF image data (values of the Compression tag).
///
public enum TiffCompression
{
    UNCOMPRESSED(1),
    /// CCITT modified Huffman run length encoding.
    CCITT1D(2),
    /// CCITT T.4 (Group 3 fax).
    GROUP3FAX(3),
    /// CCITT T.6 (Group 4 fax).
    GROUP4FAX(4),
    LZW(5),
    ADOBEDEFLATE(8),
    PACKBITS(32773),
    /// Deflate under its older tag value.
    ZIP(32946);

    private final int value;

    TiffCompression(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// Gets the compression of a Compression tag value.
    ///
    /// @throws TiffDecodeException The value names no supported compression.
    public static TiffCompression fromValue(int value)
    {
        for (TiffCompression c : values())
        {
            if (c.value == value)
                return c;
        }
        throw new TiffDecodeException("Unsupported TIFF compression " + value);
    }
}
