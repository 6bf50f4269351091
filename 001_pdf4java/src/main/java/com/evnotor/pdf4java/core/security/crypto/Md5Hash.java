/*
 * Computes MD5 digests through one java.security.MessageDigest kept for the object's life. Each
 * digest call finishes the computation, which also resets the engine, so one object can hash
 * several inputs in turn but not from overlapping threads.
 */
package com.evnotor.pdf4java.core.security.crypto;

import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/// MD5 digest.
///
public class Md5Hash
{
    private final MessageDigest md;

    public Md5Hash()
    {
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // The checked lookup failure becomes the library's security exception, so construction
            // fails rather than leaving md unset.
            throw new PDFSecurityException("MD5 is not available.", e);
        }
    }

    public byte[] digest(byte[] data)
    {
        return md.digest(data);
    }

    /// Gets the digest of count bytes of data at offset.
    ///
    public byte[] digestPart(byte[] data, int offset, int count)
    {
        md.update(data, offset, count);
        return md.digest();
    }

    public void reset()
    {
        md.reset();
    }
}
