package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// CCITT Group 3 and Group 4 fax decoder (PDF CCITTFaxDecode and TIFF fax compressions).
///
public class CCITTFaxDecoder
{
    private final PDFCosDictionary parms;

    /// Creates a decoder with the given decode parameters (K, Columns, Rows, BlackIs1, ...).
    ///
    public CCITTFaxDecoder(PDFCosDictionary parms)
    {
        this.parms = parms;
    }

    public PDFCosDictionary getParms()
    {
        return parms;
    }

    /// Decodes input from its position to the end.
    ///
    public PDFStream decode(PDFStream input)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Decodes input from its position to the end into output.
    ///
    public void decode(Stream input, PDFStream output)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Starts over for the next strip.
    ///
    public void reset()
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
