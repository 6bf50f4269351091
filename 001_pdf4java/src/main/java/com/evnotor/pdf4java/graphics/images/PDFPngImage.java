package com.evnotor.pdf4java.graphics.images;

import com.evnotor.pdf4java.core.io.Stream;

/// A PNG image. Its pixels go into the image XObject with /FlateDecode, an alpha channel into an
/// /SMask, a palette into an /Indexed colour space.
///
public class PDFPngImage extends PDFImage
{
    /// Reads a PNG image from the stream.
    ///
    public PDFPngImage(Stream stream)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
