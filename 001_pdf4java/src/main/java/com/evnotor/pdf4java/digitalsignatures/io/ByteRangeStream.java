/*
 * Presents the signed ranges of a file as one contiguous read-only stream over a source stream.
 * The constructor sums the lengths at odd indices into the total. read maps the logical position
 * onto the source by walking the ranges from the start on every call and seeking the source before
 * each chunk. Writing and resizing throw.
 */
package com.evnotor.pdf4java.digitalsignatures.io;

import com.evnotor.pdf4java.core.io.Stream;

/// A read-only view of the byte ranges of a signed file, one after the other; ranges are pairs (offset, length).
public class ByteRangeStream extends Stream
{
    private final Stream source;
    private final long[] byteRanges;
    private final long length;
    private long position;

    public ByteRangeStream(Stream source, long[] byteRanges)
    {
        this.source = source;
        this.byteRanges = byteRanges;
        long sum = 0;
        for (int i = 1; i < byteRanges.length; i += 2)
            sum += byteRanges[i];
        length = sum;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void setLength(long value)
    {
        throw new UnsupportedOperationException("ByteRangeStream is read-only.");
    }

    @Override
    public long getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(long value)
    {
        // Clamped to 0 through length, so seeking past the end leaves nothing to read.
        position = Math.max(0, Math.min(value, length));
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        int total = 0;
        long rangeStart = 0;
        // With ranges [0 100 150 50], position 120 skips the first range, lands 20 bytes into the
        // second and reads from source offset 170.
        for (int i = 0; i + 1 < byteRanges.length && total < count; i += 2)
        {
            long rangeLength = byteRanges[i + 1];
            if (position < rangeStart + rangeLength)
            {
                long inRange = position - rangeStart;
                int chunk = (int)Math.min(count - total, rangeLength - inRange);
                source.setPosition(byteRanges[i] + inRange);
                int read = source.read(buffer, offset + total, chunk);
                if (read <= 0)
                    break;
                total += read;
                position += read;
                // A short read means the source ran out; going on would give a negative offset
                // into the next range.
                if (read < chunk)
                    break;
            }
            rangeStart += rangeLength;
        }
        // Returns 0 at the end of the data, which ends read loops such as the one in
        // PDFDigitalSignature.
        return total;
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
    {
        throw new UnsupportedOperationException("ByteRangeStream is read-only.");
    }
}
