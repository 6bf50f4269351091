/*
 * Passes data through unchanged: the byte methods return the same array and the wrap methods the
 * same stream, so callers share them rather than get copies.
 */
package com.evnotor.pdf4java.core.security;

import com.evnotor.pdf4java.core.io.Stream;

/// A security handler that leaves data unencrypted.
///
public class PDFNoCryptSecurityHandler extends PDFSecurityHandler
{
    public PDFNoCryptSecurityHandler()
    {
    }

    @Override
    public byte[] encryptBytes(byte[] data, int objNum, int objGen)
    {
        return data;
    }

    @Override
    public byte[] decryptBytes(byte[] data, int objNum, int objGen)
    {
        return data;
    }

    @Override
    public void encryptStream(Stream input, Stream output, int objNum, int objGen)
    {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8192-byte chunks until read returns 0 or less, treating either as the end of
        // input.
        while ((n = input.read(buffer, 0, buffer.length)) > 0)
        {
            output.write(buffer, 0, n);
        }
    }

    @Override
    public Stream wrapEncryptStream(Stream input, int objNum, int objGen)
    {
        return input;
    }

    @Override
    public Stream wrapDecryptStream(Stream input, int objNum, int objGen)
    {
        return input;
    }
}
