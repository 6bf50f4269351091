package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.imaging.TiffCompression;

import java.util.ArrayList;

/// Decodes the CCITT strips of a TIFF frame (Group 4 or modified Huffman), each on its own, into
/// uncompressed 1-bit rows.
///
public class FaxStripBuilder
{
    private TiffCompression compression;

    private int width;

    private int height;

    private int rowsPerStrip;

    private ArrayList<byte[]> strips;

    private int fillOrder;

    /// @param rowsPerStrip Rows in each strip (0: one strip holds all rows); the last may hold fewer.
    /// @param fillOrder 1: most significant bit first; 2: bytes are bit-reversed.
    public FaxStripBuilder(TiffCompression compression, int width, int height, int rowsPerStrip,
            ArrayList<byte[]> strips, int fillOrder)
    {
        this.compression = compression;
        this.width = width;
        this.height = height;
        this.rowsPerStrip = rowsPerStrip;
        this.strips = strips;
        this.fillOrder = fillOrder;
    }

    /// Gets the rows of all strips, one bit per pixel, each row padded to a whole byte.
    ///
    public PDFBlockStream build()
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
