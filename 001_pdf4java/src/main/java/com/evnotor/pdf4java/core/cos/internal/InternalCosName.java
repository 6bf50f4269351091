package com.evnotor.pdf4java.core.cos.internal;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;

/// A name private to the library. It never equals a PDF name of the same text and is never written.
///
public class InternalCosName extends PDFCosName
{
    public InternalCosName(String value)
    {
        super(value);
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
    }
}
