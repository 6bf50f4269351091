package com.evnotor.pdf4java.core.io;

import java.io.IOException;
import java.io.OutputStream;

/// A seekable sequence of bytes with a position and a length.
///
public abstract class Stream implements AutoCloseable
{
    /// Gets the length of the stream in bytes.
    ///
    public abstract long getLength();

    /// Sets the length of the stream; the position is clamped to the new length.
    ///
    public abstract void setLength(long value);

    /// Gets the current position.
    ///
    public abstract long getPosition();

    /// Sets the current position.
    ///
    public abstract void setPosition(long value);

    /// Reads up to count bytes into buffer at offset.
    ///
    /// @return The number of bytes read, 0 or -1 at the end of the stream.
    public abstract int read(byte[] buffer, int offset, int count);

    /// Writes count bytes of buffer, starting at offset.
    ///
    public abstract void write(byte[] buffer, int offset, int count);

    /// Reads count bytes into buffer at offset, fewer only at the end of the stream.
    ///
    /// @return The number of bytes read.
    public int readFully(byte[] buffer, int offset, int count)
    {
        int done = 0;
        while (done < count)
        {
            int n = read(buffer, offset + done, count - done);
            if (n <= 0)
            {
                break;
            }
            done += n;
        }
        return done;
    }

    /// Reads from the position to the end of the stream.
    ///
    public byte[] readToEnd()
    {
        MemoryStream data = new MemoryStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = read(buffer, 0, buffer.length)) > 0)
        {
            data.write(buffer, 0, n);
        }
        return data.toArray();
    }

    /// Reads one byte.
    ///
    /// @return The byte as 0..255, or -1 at the end of the stream.
    public int readByte()
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
    }

    /// Writes one byte.
    ///
    public void writeByte(byte value)
    {
        write(new byte[] { value }, 0, 1);
    }

    /// Moves the position relative to the origin.
    ///
    /// @return The new position.
    public long seek(long offset, SeekOrigin origin)
    {
        long pos;
        switch (origin)
        {
            case CURRENT:
                pos = getPosition() + offset;
                break;
            case END:
                pos = getLength() + offset;
                break;
            default:
                pos = offset;
                break;
        }
        setPosition(pos);
        return pos;
    }

    /// Writes any buffered data to the underlying device.
    ///
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }

    /// Gets a java.io.OutputStream that writes into this stream.
    ///
    public OutputStream asOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                writeByte((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                Stream.this.write(b, off, len);
            }

            @Override
            public void flush() throws IOException
            {
                Stream.this.flush();
            }
        };
    }
}
