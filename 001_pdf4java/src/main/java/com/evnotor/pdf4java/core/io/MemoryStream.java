/*
 * Keeps the content in a byte array, with length counting the valid bytes and position as a cursor
 * that may pass length. A write past the end first fills the gap with zeros. The buffer grows by
 * doubling only for streams created empty. The array constructor wraps the caller's array, which
 * can't grow. getBuffer exposes the live array, and toArray copies only the first length bytes.
 */
package com.evnotor.pdf4java.core.io;

import java.util.Arrays;

/// A stream held in a byte array.
///
public class MemoryStream extends Stream
{
    /**
     * Bytes past length can hold stale data from before a truncation, so they are zeroed whenever
     * the stream grows over them.
     */
    private byte[] buffer;
    private int length;
    /**
     * Can exceed length after setPosition. Reads there give 0 or -1.
     */
    private int position;
    private final boolean expandable;

    /// Creates an empty, growable stream.
    ///
    public MemoryStream()
    {
        this(256);
    }

    /// Creates an empty, growable stream with the given initial capacity.
    ///
    public MemoryStream(int capacity)
    {
        // A capacity below 16 is raised to 16.
        buffer = new byte[Math.max(capacity, 16)];
        expandable = true;
    }

    /// Creates a stream over the given array, which is used as is and cannot grow.
    ///
    public MemoryStream(byte[] data)
    {
        // The caller's array is shared, not copied, so writes change it. Growing past its size
        // throws IllegalStateException.
        buffer = data;
        length = data.length;
        expandable = false;
    }

    /// Gets the underlying buffer, which may be longer than the stream.
    ///
    public byte[] getBuffer()
    {
        return buffer;
    }

    /// Gets a copy of the stream content.
    ///
    public byte[] toArray()
    {
        return Arrays.copyOf(buffer, length);
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void setLength(long value)
    {
        // Grows the buffer before the fill so the fill stays in bounds. For example, going from
        // length 10 to 20 zeros bytes 10..19.
        ensureCapacity(value);
        if (value > length)
        {
            Arrays.fill(buffer, length, (int) value, (byte) 0);
        }
        length = (int) value;
        position = Math.min(position, length);
    }

    @Override
    public long getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(long value)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException("Negative position.");
        }
        position = (int) value;
    }

    @Override
    public int read(byte[] dest, int offset, int count)
    {
        // n is zero or negative when position is at or past length. The method then returns 0, not
        // -1.
        int n = Math.min(count, length - position);
        if (n <= 0)
        {
            return 0;
        }
        System.arraycopy(buffer, position, dest, offset, n);
        position += n;
        return n;
    }

    @Override
    public int readByte()
    {
        return position < length ? buffer[position++] & 0xFF : -1;
    }

    @Override
    public void write(byte[] src, int offset, int count)
    {
        // Kept as a long so that position + count can't overflow int before the capacity check.
        long end = (long) position + count;
        ensureCapacity(end);
        if (position > length)
        {
            // Example: with length 4 and position 8, bytes 4..7 are zeroed before the write lands
            // at 8.
            Arrays.fill(buffer, length, position, (byte) 0);
        }
        System.arraycopy(src, offset, buffer, position, count);
        position = (int) end;
        // A write inside the content never shortens the stream.
        length = Math.max(length, position);
    }

    @Override
    public void writeByte(byte value)
    {
        ensureCapacity(position + 1L);
        if (position > length)
        {
            Arrays.fill(buffer, length, position, (byte) 0);
        }
        buffer[position++] = value;
        length = Math.max(length, position);
    }

    private void ensureCapacity(long size)
    {
        if (size <= buffer.length)
        {
            return;
        }
        if (!expandable || size > Integer.MAX_VALUE - 8)
        {
            throw new IllegalStateException("Memory stream is not expandable.");
        }
        // The new size is the larger of size and double the buffer, capped. For example, a 16-byte
        // buffer needing 20 grows to 32, and one needing 40 grows to 40.
        buffer = Arrays.copyOf(buffer, (int) Math.min(Integer.MAX_VALUE - 8, Math.max(size, buffer.length * 2L)));
    }
}
