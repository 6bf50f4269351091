package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.io.Stream;

/// A JPEG image. Its bytes are kept as they are and go into the image XObject with /DCTDecode.
///
public class PDFJpegImage extends PDFImage
{
    /// Reads a JPEG image from the stream.
    ///
    public PDFJpegImage(Stream stream)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
