package com.evnotor.pdf4java.digitalsignatures;

/// A signature computed by the library with the signer's certificate.
public class PDFDigitalSignature extends PDFBaseDigitalSignature
{
    public PDFDigitalSignature()
    {
    }

    /// Fills the signature dictionary (filter, subfilter, name, date, reason, location) before the file is written.
    public void prepareForSigning()
    {
        throw new UnsupportedOperationException("gap: signatures");
    }

    /// Completes the signature dictionary once every entry is known.
    public void finishPreparingForSigning()
    {
        throw new UnsupportedOperationException("gap: signatures");
    }
}
