/*
 * Represents the PDF null object: save writes the keyword null, toString returns the same text,
 * and isLogicalMatch treats every PDFCosNull as equal.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

/// The PDF null object.
///
public class PDFCosNull extends PDFCosObject
{
    /**
     * A shared instance; the constructor is public, so other instances can exist, and they still
     * match this one.
     */
    public static final PDFCosNull NULL = new PDFCosNull();

    public PDFCosNull()
    {
        objectType = PDFCosObjectType.NULL;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        PdfStreamWriter.writeAscii(writer.getStream(), "null");
    }

    @Override
    public String toString()
    {
        return "null";
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return other instanceof PDFCosNull;
    }
}
