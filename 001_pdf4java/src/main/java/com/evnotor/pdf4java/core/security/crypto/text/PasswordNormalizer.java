package com.evnotor.pdf4java.core.security.crypto.text;

import java.text.Normalizer;

/// Prepares passwords of AES-256 documents (SASLprep, approximated by NFKC normalization).
///
public final class PasswordNormalizer
{
    private PasswordNormalizer()
    {
    }

    public static String normalize(String password)
    {
        return Normalizer.normalize(password, Normalizer.Form.NFKC);
    }
}
