package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// JPEG (DCTDecode) decoder.
///
public class DCTDecoder
{
    private final PDFCosDictionary parms;
    private boolean inline;
    private boolean keepCmyk;

    /// Creates a decoder; parms is the image dictionary or the decode parameters (may be null).
    ///
    public DCTDecoder(PDFCosDictionary parms)
    {
        this.parms = parms;
    }

    public PDFCosDictionary getParms()
    {
        return parms;
    }

    /// Sets whether the image is an inline image.
    ///
    public void setInline(boolean inline)
    {
        this.inline = inline;
    }

    public boolean getInline()
    {
        return inline;
    }

    /// Sets whether CMYK samples are kept instead of converted.
    ///
    public void setKeepCmyk(boolean keepCmyk)
    {
        this.keepCmyk = keepCmyk;
    }

    public boolean getKeepCmyk()
    {
        return keepCmyk;
    }

    /// Decodes input from its position to the end.
    ///
    public PDFStream decode(PDFStream input, boolean headersOnly)
    {
        throw new UnsupportedOperationException("gap: images");
    }

    /// Decodes input from its position to the end into output.
    ///
    public void decode(PDFStream input, PDFImageStream output, boolean headersOnly)
    {
        throw new UnsupportedOperationException("gap: images");
    }
}
