package com.evnotor.pdf4java.digitalsignatures;

import com.evnotor.pdf4java.core.cos.PDFCosDigitalSignatureDictionary;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.io.Stream;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/// Base of the signatures a signature field applies when the document is saved.
public abstract class PDFBaseDigitalSignature
{
    /// The signature dictionary; it records where /ByteRange and /Contents are written.
    protected final PDFCosDigitalSignatureDictionary cosSignature = new PDFCosDigitalSignatureDictionary(this);
    private KeyStore.PrivateKeyEntry certificate;

    /// The signing certificate with its private key and chain; null when not set.
    public KeyStore.PrivateKeyEntry getCertificate()
    {
        return certificate;
    }

    public void setCertificate(KeyStore.PrivateKeyEntry value)
    {
        certificate = value;
    }

    /// Offset in the saved file of the first byte of the /Contents value.
    public long getContentsStartOffset()
    {
        return cosSignature.getContentsStartOffset();
    }

    /// Offset in the saved file just after the /Contents value.
    public long getContentsEndOffset()
    {
        return cosSignature.getContentsEndOffset();
    }

    /// Offset in the saved file of the /ByteRange value.
    public long getByteRangeOffset()
    {
        return cosSignature.getByteRangeOffset();
    }

    /// Number of signature bytes reserved in /Contents.
    public int getContentsLength()
    {
        return computeRequiredContentsLength();
    }

    /// The signature dictionary, the field's /V once the signature is prepared.
    public PDFCosDigitalSignatureDictionary getCosSignature()
    {
        return cosSignature;
    }

    /// Number of bytes the signature needs in /Contents: 8192 plus the encoded certificate chain.
    public int computeRequiredContentsLength()
    {
        int length = 8192;
        if (certificate != null)
        {
            try
            {
                for (Certificate c : certificate.getCertificateChain())
                    length += c.getEncoded().length;
            }
            catch (CertificateEncodingException e)
            {
                throw new PDFException("The signing certificate cannot be encoded.", e);
            }
        }
        return length;
    }

    /// Computes the signature of the signed byte ranges; null (nothing written) unless a subclass signs.
    public byte[] computeSignature(Stream signedData)
    {
        return null;
    }
}
