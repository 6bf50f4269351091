package com.evnotor.pdf4java.core.security.crypto;

/// A message digest.
///
public interface Digest
{
    /// Gets the digest of count bytes of data at offset.
    ///
    byte[] digest(byte[] data, int offset, int count);
}
