/*
 * Computes SHA-2 digests through a MessageDigest chosen by name from the bit size, and serves the
 * Digest interface for byte slices; digest(data) hashes a whole array by passing offset 0 and its
 * full length.
 */
package com.evnotor.pdf4java.core.security.crypto;

import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/// SHA-2 digest of 256, 384 or 512 bits.
///
public class Sha2Digest implements Digest
{
    private final MessageDigest md;

    /// Creates a digest of the given size in bits (256, 384 or 512).
    ///
    public Sha2Digest(int bits)
    {
        try
        {
            // The name is "SHA-" plus the size, so 384 gives "SHA-384"; a size the provider lacks,
            // such as 128, fails the lookup and throws.
            md = MessageDigest.getInstance("SHA-" + bits);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new PDFSecurityException("SHA-" + bits + " is not available.", e);
        }
    }

    @Override
    public byte[] digest(byte[] data, int offset, int count)
    {
        md.update(data, offset, count);
        // digest() finishes and resets the engine, so the next call starts from an empty state.
        return md.digest();
    }

    public byte[] digest(byte[] data)
    {
        return digest(data, 0, data.length);
    }
}
