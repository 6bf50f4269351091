/*
 * Fixes the SHA-2 size at 256 bits, which selects the algorithm "SHA-256".
 */
package com.evnotor.pdf4java.core.security.crypto;

/// SHA-256 digest.
///
public class Sha256Digest extends Sha2Digest
{
    public Sha256Digest()
    {
        super(256);
    }
}
