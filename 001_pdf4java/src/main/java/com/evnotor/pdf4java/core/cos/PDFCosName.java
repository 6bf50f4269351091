package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.io.Stream;

import java.nio.charset.StandardCharsets;

/// A PDF name. The value keeps its leading slash, e.g. "/Page".
///
public class PDFCosName extends PDFCosObject
{
    private static final String DELIMITERS = "()<>[]{}/%#";
    private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    private String value;

    /// Creates a name from its text with the leading slash.
    ///
    public PDFCosName(String value)
    {
        this.value = value;
        objectType = PDFCosObjectType.NAME;
    }

    /// Gets the name with its leading slash.
    ///
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && value.equals(((PDFCosName) obj).value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    /// Writes the name (Latin-1 bytes, or UTF-8 when it holds wider characters); bytes outside the
    /// regular printable range are written as #xx.
    ///
    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        Stream s = writer.getStream();
        s.writeByte((byte) '/');
        String text = value.substring(value.startsWith("/") ? 1 : 0);
        byte[] bytes = text.chars().allMatch(c -> c <= 0xFF) ? text.getBytes(StandardCharsets.ISO_8859_1)
                : text.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes)
        {
            int c = b & 0xFF;
            if (c < 0x21 || c > 0x7E || DELIMITERS.indexOf(c) >= 0)
            {
                s.writeByte((byte) '#');
                s.writeByte(HEX[c >> 4]);
                s.writeByte(HEX[c & 15]);
            }
            else
            {
                s.writeByte(b);
            }
        }
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return equals(other);
    }
}
