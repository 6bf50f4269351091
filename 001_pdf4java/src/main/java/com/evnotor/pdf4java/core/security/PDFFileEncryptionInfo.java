package com.evnotor.pdf4java.core.security;

/// How a PDF file is encrypted.
///
public class PDFFileEncryptionInfo
{
    private final PDFEncryptionAlgorithm encryptionAlgorithm;
    private final int keySize;

    public PDFFileEncryptionInfo(PDFEncryptionAlgorithm encryptionAlgorithm, int keySize)
    {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keySize = keySize;
    }

    public PDFEncryptionAlgorithm getEncryptionAlgorithm()
    {
        return encryptionAlgorithm;
    }

    /// Gets the key size in bits, 0 when the file is not encrypted.
    ///
    public int getKeySize()
    {
        return keySize;
    }
}
