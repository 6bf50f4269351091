package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.Stream;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/// A PDF string. The bytes are kept as they are; text is PDFDocEncoding or UTF-16BE with a byte order mark.
///
public class PDFCosString extends PDFCosObject
{
    private byte[] value;

    /// Creates an empty string.
    ///
    public PDFCosString()
    {
        this(new byte[0]);
    }

    /// Creates a text string: PDFDocEncoding when it can hold text, else UTF-16BE with a byte order mark.
    ///
    public PDFCosString(String text)
    {
        objectType = PDFCosObjectType.STRING;
        setValue(text);
    }

    /// Creates a string from its bytes.
    ///
    public PDFCosString(byte[] value)
    {
        this.value = value;
        objectType = PDFCosObjectType.STRING;
    }

    /// Gets the bytes of the string.
    ///
    public byte[] getBinaryValue()
    {
        return value;
    }

    public void setBinaryValue(byte[] value)
    {
        this.value = value;
    }

    /// Gets the decoded text.
    ///
    public String getValue()
    {
        if (value.length >= 2 && (value[0] & 0xFF) == 0xFE && (value[1] & 0xFF) == 0xFF)
        {
            return new String(value, 2, value.length - 2, StandardCharsets.UTF_16BE);
        }
        if (value.length >= 3 && (value[0] & 0xFF) == 0xEF && (value[1] & 0xFF) == 0xBB && (value[2] & 0xFF) == 0xBF)
        {
            return new String(value, 3, value.length - 3, StandardCharsets.UTF_8);
        }
        return PdfDocEncodings.PDF_DOC.getString(value, 0, value.length);
    }

    /// Sets the text, encoded as the text constructor does.
    ///
    public void setValue(String text)
    {
        if (text == null)
        {
            text = "";
        }
        if (PdfDocEncodings.PDF_DOC.canEncode(text))
        {
            value = PdfDocEncodings.PDF_DOC.encode(text);
        }
        else
        {
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
            value = new byte[utf16.length + 2];
            value[0] = (byte) 0xFE;
            value[1] = (byte) 0xFF;
            System.arraycopy(utf16, 0, value, 2, utf16.length);
        }
    }

    @Override
    public String toString()
    {
        return getValue();
    }

    /// Writes the string as a literal string, encrypted with the writer's security handler.
    ///
    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        writeLiteral(writer.getStream(), encryptData(writer, value, documentEncryptionId));
    }

    /// Writes data as a literal string "(...)", escaping backslashes, parentheses and carriage returns.
    ///
    protected static void writeLiteral(Stream s, byte[] data)
    {
        byte[] out = new byte[data.length * 2 + 2];
        int n = 0;
        out[n++] = '(';
        for (byte b : data)
        {
            if (b == '(' || b == ')' || b == '\\')
            {
                out[n++] = '\\';
                out[n++] = b;
            }
            else if (b == '\r')
            {
                out[n++] = '\\';
                out[n++] = 'r';
            }
            else
            {
                out[n++] = b;
            }
        }
        out[n++] = ')';
        s.write(out, 0, n);
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return other instanceof PDFCosString && Arrays.equals(((PDFCosString) other).value, value);
    }
}
