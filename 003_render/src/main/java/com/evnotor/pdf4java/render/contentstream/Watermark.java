package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

/// The library's evaluation stamp on rendered pages, and a reader of font data.
public class Watermark
{
    private Watermark()
    {
    }

    /// Appends to the content the header and footer stamps the library writes on saved pages,
    /// placed against the crop box.
    public static void drawWatermark(PDFStream content, PDFStandardRectangle cropBox)
    {
        PDFCosStream stamps = new PDFCosStream();
        stamps.setInternalStream(new PDFBlockStream());
        PdfStreamWriter.addPageStamps(stamps, cropBox);
        content.setPosition(content.getLength());
        stamps.getDecodedStream().writeTo(content);
    }

    /// Reads a big-endian unsigned 16-bit value (0 at the end of the data); buf holds at least 2 bytes.
    public static int readUnsignedShort(PDFStream stream, byte[] buf)
    {
        if (stream.read(buf, 0, 2) < 2)
            return 0;
        return (buf[0] & 0xFF) << 8 | buf[1] & 0xFF;
    }
}
