package com.evnotor.pdf4java.core.filters.internal;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.images.jpeg.JpegDecoder;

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
    /// @param toRgb Whether the samples are converted to RGB; otherwise the components are
    /// written as stored (YCbCr converted), row by row.
    public PDFStream decode(PDFStream input, boolean toRgb)
    {
        PDFBlockStream output = new PDFBlockStream();
        JpegDecoder decoder = startDecoder(input, toRgb);
        if (decoder != null)
        {
            decoder.writePixels(output, false);
            decoder.clearBuffers();
        }
        output.setPosition(0);
        return output;
    }

    /// Decodes input from its position to the end into output.
    ///
    /// @param toRgb Whether output receives RGB samples (3 bytes a pixel, CMYK converted).
    public void decode(PDFStream input, PDFImageStream output, boolean toRgb)
    {
        JpegDecoder decoder = startDecoder(input, toRgb);
        // the RGB path writes strip 0 directly, so it must hold the whole image
        if (decoder != null && (!toRgb || decoder.getNumComponents() >= 3 && output.getStrips() != null
                && output.getStrips()[0].length >= decoder.getWidth() * decoder.getHeight() * 3))
        {
            decoder.writePixels(output, toRgb);
            decoder.clearBuffers();
        }
    }

    /// Reads the headers and decodes the scans; null when the data is no JPEG the decoder reads.
    private JpegDecoder startDecoder(PDFStream input, boolean toRgb)
    {
        long start = input.getPosition();
        JpegDecoder probe = new JpegDecoder(input);
        boolean ok = probe.readHeaders();
        input.setPosition(start);
        if (!ok)
        {
            return null;
        }
        // 4-component samples are converted to RGB only on request; keepCmyk keeps them raw
        boolean cmyk = probe.getNumComponents() == 4 && toRgb && !keepCmyk;
        JpegDecoder decoder = new JpegDecoder(input);
        int colorTransform = parms != null ? (int) parms.getAsNumber(PDFCosNames.getMatchingName("/ColorTransform"), -1) : -1;
        return decoder.decode(cmyk, -1, colorTransform) ? decoder : null;
    }
}
