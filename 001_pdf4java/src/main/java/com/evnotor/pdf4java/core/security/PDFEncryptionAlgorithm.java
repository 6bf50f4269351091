package com.evnotor.pdf4java.core.security;

/// The encryption algorithm of a PDF file.
///
public enum PDFEncryptionAlgorithm
{
    NONE,
    RC4,
    AES,
    UNKNOWN
}
