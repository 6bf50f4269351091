/*
 * Exposes length bytes of a source stream, beginning at the source position seen at construction,
 * as a read-only stream whose positions count from 0. Each read seeks the source to start plus the
 * window position, so other users of the source may move it between reads.
 */
package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// A read window of a given length over another stream, starting at its current position.
///
public class SubStream extends Stream
{
    private final Stream source;
    private final long start;
    private final long length;
    private long position;

    public SubStream(Stream source, long length)
    {
        this.source = source;
        this.start = source.getPosition();
        this.length = length;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void setLength(long value)
    {
        throw new UnsupportedOperationException("A sub-stream cannot be resized.");
    }

    @Override
    public long getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(long value)
    {
        position = value;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        // Reads never cross the window end; at or past it, 0 is returned without touching the
        // source.
        int n = (int) Math.max(0, Math.min(count, length - position));
        if (n == 0)
        {
            return 0;
        }
        source.setPosition(start + position);
        n = source.read(buffer, offset, n);
        // A zero or negative source result leaves the window position unchanged.
        if (n > 0)
        {
            position += n;
        }
        return n;
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
    {
        throw new UnsupportedOperationException("A sub-stream is read-only.");
    }
}
