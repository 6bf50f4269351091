package com.evnotor.pdf4java.digitalsignatures;

import org.bouncycastle.operator.ContentSigner;

/// A CMS (PKCS#7) signature, optionally computed by an external signer.
public class PDFCmsDigitalSignature extends PDFDigitalSignature
{
    private ContentSigner signatureCalculator;

    public PDFCmsDigitalSignature()
    {
    }

    /// The signer that computes the signature value when the private key is not available; null when not set.
    public ContentSigner getSignatureCalculator()
    {
        return signatureCalculator;
    }

    public void setSignatureCalculator(ContentSigner value)
    {
        signatureCalculator = value;
    }

    /// The signature calculator when set, else a signer with the certificate's private key.
    @Override
    protected ContentSigner createContentSigner() throws Exception
    {
        return signatureCalculator != null ? signatureCalculator : super.createContentSigner();
    }
}
