/*
 * Holds a fixed-size in-memory area of bytesPerRow * rows bytes, split into strips of whole rows
 * so that no single array exceeds 2^30 bytes. Every strip but the last has stripSize bytes, so the
 * byte at position p is at strip p / stripSize, index p % stripSize. The size is set only by
 * allocate; write, writeByte and padToEnd stop silently at the length instead of growing, and
 * setLength can only shrink.
 */
package com.evnotor.pdf4java.core.io.internal;

/// A preallocated in-memory stream holding decoded image rows in strips.
///
public class PDFImageStream extends PDFStream
{
    private static final int MAX_STRIP_SIZE = 1 << 30;

    private byte[][] strips;
    private int stripSize;
    private long length;
    private long position;

    /// Creates a stream of bytesPerRow * rows bytes; it is one strip when it fits.
    ///
    public PDFImageStream(int bytesPerRow, int rows)
    {
        allocate(bytesPerRow, rows);
    }

    /// Replaces the content with a zeroed area of bytesPerRow * rows bytes.
    ///
    public void allocate(int bytesPerRow, int rows)
    {
        length = (long) bytesPerRow * rows;
        position = 0;
        if (length == 0)
        {
            // An empty stream has no strips; peek, read and write then never index them, because a
            // position of 0 is not below a length of 0.
            strips = null;
            stripSize = 0;
            return;
        }
        // Takes as many whole rows as fit in MAX_STRIP_SIZE, at least one and at most rows; e.g.
        // 3000 bytes per row gives 357913 rows per strip.
        int rowsPerStrip = Math.max(1, Math.min(rows, MAX_STRIP_SIZE / Math.max(1, bytesPerRow)));
        stripSize = rowsPerStrip * bytesPerRow;
        // Ceiling division, so the last strip holds the remainder; e.g. 10 bytes in strips of 4
        // give strips of 4, 4 and 2 bytes.
        int count = (int) ((length + stripSize - 1) / stripSize);
        strips = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            strips[i] = new byte[(int) Math.min(stripSize, length - (long) i * stripSize)];
        }
    }

    /// Gets the strips, or null when the stream is empty.
    ///
    public byte[][] getStrips()
    {
        return strips;
    }

    /// Fills the stream from the position to the end with value.
    ///
    public void padToEnd(byte value)
    {
        while (position < length)
        {
            // writeByte advances the position each time, so the loop ends at the length.
            writeByte(value);
        }
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void setLength(long value)
    {
        if (value > length)
        {
            throw new UnsupportedOperationException("An image stream cannot grow.");
        }
        length = value;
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
        position = value;
    }

    @Override
    public int peek()
    {
        if (position >= length)
        {
            return -1;
        }
        return strips[(int) (position / stripSize)][(int) (position % stripSize)] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        int total = (int) Math.max(0, Math.min(count, length - position));
        int done = 0;
        while (done < total)
        {
            int inStrip = (int) (position % stripSize);
            byte[] strip = strips[(int) (position / stripSize)];
            // strip.length rather than stripSize bounds the copy, since the last strip may be
            // shorter.
            int n = Math.min(total - done, strip.length - inStrip);
            System.arraycopy(strip, inStrip, buffer, offset + done, n);
            done += n;
            position += n;
        }
        return total;
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
    {
        // Bytes that would go past the length are dropped, because the strips cannot grow.
        int total = (int) Math.max(0, Math.min(count, length - position));
        int done = 0;
        while (done < total)
        {
            int inStrip = (int) (position % stripSize);
            byte[] strip = strips[(int) (position / stripSize)];
            int n = Math.min(total - done, strip.length - inStrip);
            System.arraycopy(buffer, offset + done, strip, inStrip, n);
            done += n;
            position += n;
        }
    }

    @Override
    public void writeByte(byte value)
    {
        if (position < length)
        {
            strips[(int) (position / stripSize)][(int) (position % stripSize)] = value;
            position++;
        }
    }

    @Override
    public PDFImageStream clone()
    {
        // An empty stream is built first and then given copies of each strip, so the copy shares
        // no arrays with this one.
        PDFImageStream copy = new PDFImageStream(0, 0);
        if (strips != null)
        {
            copy.strips = new byte[strips.length][];
            for (int i = 0; i < strips.length; i++)
            {
                copy.strips[i] = strips[i].clone();
            }
        }
        copy.stripSize = stripSize;
        copy.length = length;
        copy.position = position;
        return copy;
    }
}
