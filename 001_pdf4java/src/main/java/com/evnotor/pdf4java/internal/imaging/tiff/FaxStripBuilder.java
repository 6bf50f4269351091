package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.filters.internal.CCITTFaxDecoder;
import com.evnotor.pdf4java.core.io.MemoryStream;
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
    /// Black pixels are 1 bits, as TIFF's WhiteIsZero stores them.
    public PDFBlockStream build()
    {
        PDFBlockStream output = new PDFBlockStream();
        int stripRows = rowsPerStrip > 0 ? rowsPerStrip : height;
        int remaining = height;
        for (byte[] strip : strips)
        {
            if (remaining <= 0)
                break;
            PDFCosDictionary parms = new PDFCosDictionary();
            parms.put(PDFCosNames.K, new PDFCosNumber(compression == TiffCompression.GROUP4FAX ? -1 : 0));
            parms.put(PDFCosNames.Columns, new PDFCosNumber(width));
            parms.put(PDFCosNames.Rows, new PDFCosNumber(Math.min(stripRows, remaining)));
            parms.put(PDFCosNames.BlackIs1, new PDFCosBoolean(true));
            // modified Huffman rows start on byte boundaries
            parms.put(PDFCosNames.getMatchingName("/EncodedByteAlign"),
                new PDFCosBoolean(compression == TiffCompression.CCITT1D));
            byte[] data = strip;
            if (fillOrder == 2)
            {
                data = new byte[strip.length];
                for (int i = 0; i < data.length; i++)
                    data[i] = (byte) (Integer.reverse(strip[i]) >>> 24);
            }
            long before = output.getLength();
            new CCITTFaxDecoder(parms).decode(new MemoryStream(data), output);
            remaining -= (int) ((output.getLength() - before) / ((width + 7) / 8));
        }
        output.setPosition(0);
        return output;
    }
}
