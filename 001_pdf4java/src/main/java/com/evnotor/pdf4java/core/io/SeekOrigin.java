package com.evnotor.pdf4java.core.io;

/// Reference point of a seek operation.
///
public enum SeekOrigin
{
    BEGIN,
    CURRENT,
    END
}
