package com.evnotor.pdf4java.core.cos.internal;

import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// An integer number kept by the library, e.g. a write-session id.
///
public class IntegerCosNumber extends PDFCosNumber
{
    public IntegerCosNumber(int value)
    {
        super(value);
    }
}
