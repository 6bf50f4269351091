package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// Base of the library's internal streams.
///
public abstract class PDFStream extends Stream
{
    /// Reads the next byte without moving the position.
    ///
    /// @return The byte as 0..255, or -1 at the end of the stream.
    public abstract int peek();

    /// Reads one byte: the byte peek gives, moving the position past it.
    ///
    /// @return The byte as 0..255, or -1 at the end of the stream.
    @Override
    public int readByte()
    {
        int b = peek();
        if (b >= 0)
        {
            setPosition(getPosition() + 1);
        }
        return b;
    }

    /// Gets the whole content as a new array, regardless of the position.
    ///
    public byte[] toArray()
    {
        long pos = getPosition();
        byte[] result = new byte[(int) getLength()];
        setPosition(0);
        readFully(result, 0, result.length);
        setPosition(pos);
        return result;
    }

    /// Writes the whole content to output, regardless of the position.
    ///
    public void writeTo(Stream output)
    {
        byte[] data = toArray();
        output.write(data, 0, data.length);
    }

    /// Creates a copy of this stream, with its own content and position.
    ///
    @Override
    public abstract PDFStream clone();
}
