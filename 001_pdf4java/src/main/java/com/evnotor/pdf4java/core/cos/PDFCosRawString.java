package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

import java.nio.charset.StandardCharsets;

/// A string that is never encrypted: bytes are written as a hex string, text is written verbatim.
///
public class PDFCosRawString extends PDFCosString
{
    private final String text;

    /// Creates a string written as hex, e.g. a file identifier.
    ///
    public PDFCosRawString(byte[] value)
    {
        super(value);
        this.text = null;
    }

    /// Creates a string whose text is written as is, e.g. a preformatted placeholder.
    ///
    public PDFCosRawString(String text)
    {
        super(text.getBytes(StandardCharsets.ISO_8859_1));
        this.text = text;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        PdfStreamWriter.writeAscii(writer.getStream(), text != null ? text : CodePointUtils.encodeBytes(getBinaryValue()));
    }
}
