/*
 * Gives buffered, position-based read access to another Stream: each instance keeps its own
 * position and an 8192-byte window of the source. fill reloads the window at the current position
 * whenever the position falls outside it, seeking the source there first, so every refill moves
 * the source's own position. Writing and resizing throw.
 */
package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// A buffered, read-only view of a user stream.
///
public class PDFInputStream extends PDFStream
{
    private static final int BUFFER_SIZE = 8192;

    private final Stream source;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private long bufferStart;
    private int bufferLength;
    private long position;

    /// Creates a view of source, starting at its current position.
    ///
    public PDFInputStream(Stream source)
    {
        this.source = source;
        // Because the position starts at the source's current position, bytes before it stay
        // reachable by setting a smaller position.
        this.position = source.getPosition();
    }

    @Override
    public long getLength()
    {
        return source.getLength();
    }

    @Override
    public void setLength(long value)
    {
        throw new UnsupportedOperationException("The input stream is read-only.");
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
    public int peek()
    {
        if (!fill())
        {
            return -1;
        }
        // fill has succeeded, so position - bufferStart is an index within the loaded window.
        return buffer[(int) (position - bufferStart)] & 0xFF;
    }

    @Override
    public int read(byte[] dest, int offset, int count)
    {
        int done = 0;
        while (done < count && fill())
        {
            int inBuffer = (int) (position - bufferStart);
            // A read spanning windows copies what is left in the current one, then fill loads the
            // next; e.g. 10000 bytes from position 0 copy 8192, then 1808.
            int n = Math.min(count - done, bufferLength - inBuffer);
            System.arraycopy(buffer, inBuffer, dest, offset + done, n);
            done += n;
            position += n;
        }
        return done;
    }

    @Override
    public void write(byte[] data, int offset, int count)
    {
        throw new UnsupportedOperationException("The input stream is read-only.");
    }

    @Override
    public PDFStream clone()
    {
        // The copy starts with its own empty window and reads the same source, which each refill
        // repositions.
        PDFInputStream copy = new PDFInputStream(source);
        copy.position = position;
        return copy;
    }

    /// Makes the byte at the position available in the buffer.
    ///
    /// @return false at the end of the stream.
    private boolean fill()
    {
        if (position >= bufferStart && position < bufferStart + bufferLength)
        {
            return true;
        }
        // Positions outside the source give false instead of seeking.
        if (position < 0 || position >= source.getLength())
        {
            return false;
        }
        source.setPosition(position);
        bufferStart = position;
        bufferLength = source.readFully(buffer, 0, BUFFER_SIZE);
        return bufferLength > 0;
    }
}
