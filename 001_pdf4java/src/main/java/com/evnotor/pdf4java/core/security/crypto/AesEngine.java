package com.evnotor.pdf4java.core.security.crypto;

import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;

/// AES in CBC mode without padding, processing 16-byte blocks; the chaining is kept across calls.
///
public class AesEngine
{
    private Cipher cipher;

    public void init(boolean encrypt, byte[] iv, byte[] key)
    {
        try
        {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
        }
        catch (GeneralSecurityException e)
        {
            throw new PDFSecurityException("AES is not available.", e);
        }
    }

    /// Processes the 16 bytes of input at inOffset into output at outOffset.
    ///
    public void processBlock(byte[] input, int inOffset, byte[] output, int outOffset)
    {
        try
        {
            cipher.update(input, inOffset, 16, output, outOffset);
        }
        catch (GeneralSecurityException e)
        {
            throw new PDFSecurityException("AES failed.", e);
        }
    }
}
