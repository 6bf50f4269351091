package com.evnotor.pdf4java.digitalsignatures;

/// A signature whose value the caller's subclass computes from the signed bytes in computeSignature; the
/// library places it, writes /ByteRange and writes the value computeSignature returns into /Contents.
public class PDFCustomDigitalSignature extends PDFDigitalSignature
{
    public PDFCustomDigitalSignature()
    {
    }
}
