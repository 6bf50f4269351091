package com.evnotor.pdf4java.core.filters.internal.jbig2;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// JBIG2 decoder.
///
public class LowLevelJBIG2Decoder
{
    private final PDFCosDictionary parms;

    /// Creates a decoder with the given decode parameters (JBIG2Globals; may be null).
    ///
    public LowLevelJBIG2Decoder(PDFCosDictionary parms)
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
    public void decode(PDFStream input, PDFImageStream output)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
