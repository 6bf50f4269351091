package com.evnotor.pdf4java.core.io;

/// How a file stream opens its file.
///
public enum FileMode
{
    /// Creates the file, replacing an existing one.
    CREATE_NEW,
    /// Opens an existing file for reading.
    OPEN_READ
}
