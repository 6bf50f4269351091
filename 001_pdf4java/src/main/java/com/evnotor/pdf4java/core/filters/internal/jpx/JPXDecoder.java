package com.evnotor.pdf4java.core.filters.internal.jpx;

import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// JPEG 2000 (JPXDecode) decoder.
///
public class JPXDecoder
{
    public JPXDecoder()
    {
    }

    /// Decodes input from its position to the end.
    ///
    /// @param bitsPerComponent Receives the bits per component of the image.
    /// @param width Receives the width of the image.
    public PDFStream decode(PDFStream input, int[] bitsPerComponent, int[] width)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Decodes input from its position to the end into output, which is allocated to the image size.
    ///
    public void decode(PDFStream input, PDFImageStream output, int[] bitsPerComponent, int[] width)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
