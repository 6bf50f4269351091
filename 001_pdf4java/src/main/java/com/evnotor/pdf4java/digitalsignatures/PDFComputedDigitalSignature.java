package com.evnotor.pdf4java.digitalsignatures;

/// A signature whose value the caller computes after the save: the library places it, writes /ByteRange and
/// leaves /Contents zero-filled; the caller then writes the value over it in the saved file, as the hex string
/// "<...>" of getContentsLength() bytes (zero-padded) starting at getContentsStartOffset(). Like any signature
/// it is placed only when it has a certificate, which sizes the reserved room.
public class PDFComputedDigitalSignature extends PDFDigitalSignature
{
    public PDFComputedDigitalSignature()
    {
    }
}
