package com.evnotor.pdf4java.digitalsignatures;

/// A signature whose value the caller computes from the signed bytes.
public class PDFCustomDigitalSignature extends PDFBaseDigitalSignature
{
    public PDFCustomDigitalSignature()
    {
    }
}
