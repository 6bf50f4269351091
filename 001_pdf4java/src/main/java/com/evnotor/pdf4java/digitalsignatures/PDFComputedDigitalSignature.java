package com.evnotor.pdf4java.digitalsignatures;

/// A signature whose value the caller computed beforehand.
public class PDFComputedDigitalSignature extends PDFBaseDigitalSignature
{
    public PDFComputedDigitalSignature()
    {
    }
}
