package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// CCITT Group 4 fax encoder of 1-bit images.
///
public class CcittEncoder
{
    private final int width;
    private final int height;
    private final Stream data;
    private final boolean blackIs1;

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
        throw new UnsupportedOperationException("gap: images");
    }
}
