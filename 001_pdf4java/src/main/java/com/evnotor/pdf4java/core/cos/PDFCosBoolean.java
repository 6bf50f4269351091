/*
 * Wraps one immutable boolean as a COS object, available as the shared TRUE and FALSE instances
 * but also constructible directly. It saves and prints as the PDF keywords true and false, and it
 * matches another boolean by value.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

/// A PDF boolean.
///
public class PDFCosBoolean extends PDFCosObject
{
    /**
     * new PDFCosBoolean(true) is a distinct instance from TRUE, so compare with isLogicalMatch or
     * getValue, not ==.
     */
    public static final PDFCosBoolean TRUE = new PDFCosBoolean(true);

    public static final PDFCosBoolean FALSE = new PDFCosBoolean(false);

    private final boolean value;

    public PDFCosBoolean(boolean value)
    {
        this.value = value;
        objectType = PDFCosObjectType.BOOLEAN;
    }

    public boolean getValue()
    {
        return value;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        PdfStreamWriter.writeAscii(writer.getStream(), value ? "true" : "false");
    }

    @Override
    public String toString()
    {
        return value ? "true" : "false";
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return other instanceof PDFCosBoolean && ((PDFCosBoolean) other).value == value;
    }
}
