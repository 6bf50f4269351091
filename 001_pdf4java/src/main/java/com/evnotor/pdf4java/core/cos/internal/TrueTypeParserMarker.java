package com.evnotor.pdf4java.core.cos.internal;

import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;

/// Marks a font descriptor whose font program the library parsed; it is never written.
///
public final class TrueTypeParserMarker extends PDFCosObject
{
    public static final TrueTypeParserMarker INSTANCE = new TrueTypeParserMarker();

    private TrueTypeParserMarker()
    {
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        return other == this;
    }
}
