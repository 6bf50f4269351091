/*
 * Reads and writes a file through a RandomAccessFile that the constructor opens. Each Stream
 * operation goes straight to that file, and any IOException is rethrown as an unchecked
 * PDFException that keeps the cause. Reads and writes share the file pointer as the stream
 * position.
 */
package com.evnotor.pdf4java.core.io;

import com.evnotor.pdf4java.core.exceptions.PDFException;

import java.io.IOException;
import java.io.RandomAccessFile;

/// A stream over a file on disk.
///
public class FileStream extends Stream
{
    private final RandomAccessFile file;

    /// Opens the file at path in the given mode.
    ///
    public FileStream(String path, FileMode mode)
    {
        try
        {
            // OPEN_READ opens the file read-only, so write and setLength fail with a PDFException.
            // CREATE_NEW opens it read-write, which creates a missing file.
            file = new RandomAccessFile(path, mode == FileMode.OPEN_READ ? "r" : "rw");
            if (mode == FileMode.CREATE_NEW)
            {
                // Read-write mode keeps the bytes of an existing file, so truncating it is what
                // makes CREATE_NEW start empty.
                file.setLength(0);
            }
        }
        catch (IOException e)
        {
            throw new PDFException("Cannot open file " + path + ".", e);
        }
    }

    @Override
    public long getLength()
    {
        try
        {
            return file.length();
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public void setLength(long value)
    {
        try
        {
            // If the file pointer lies past the new length, RandomAccessFile moves it back to the
            // new end, which keeps the Stream contract.
            file.setLength(value);
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public long getPosition()
    {
        try
        {
            return file.getFilePointer();
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public void setPosition(long value)
    {
        try
        {
            // Seeking past the end is allowed. The file grows only when data is written there.
            file.seek(value);
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        try
        {
            // Returns -1 at end of file, which readFully and readToEnd treat as the end because
            // they stop on n <= 0.
            return file.read(buffer, offset, count);
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public int readByte()
    {
        try
        {
            // Reads the byte directly as 0..255, or -1 at the end, without the base class's
            // one-byte array.
            return file.read();
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
    {
        try
        {
            file.write(buffer, offset, count);
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }

    @Override
    public void close()
    {
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            throw new PDFException(e.getMessage(), e);
        }
    }
}
