/*
 * Keeps a growable byte sequence in memory as a list of fixed 16384-byte blocks, so growing adds
 * blocks instead of copying one large array. The byte at position p lives in block p / BLOCK_SIZE
 * at index p % BLOCK_SIZE, and length marks how much of the allocated blocks is content. Writes
 * past the end first allocate blocks and zero the gap between the old length and the position, so
 * a gap reads back as zeros. toArray, writeTo and clone walk the blocks directly rather than going
 * through the position.
 */
package com.evnotor.pdf4java.core.io.internal;

import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;

/// A growable in-memory stream made of equal-size blocks.
///
public class PDFBlockStream extends PDFStream
{
    /// The size of every block.
    ///
    public static final int BLOCK_SIZE = 16384;

    /**
     * Blocks are only ever added; shrinking with setLength keeps them, so their old bytes stay
     * until a later growth zeroes them.
     */
    private final ArrayList<byte[]> blocks = new ArrayList<>();
    private long length;
    private long position;

    /// Creates an empty stream.
    ///
    public PDFBlockStream()
    {
    }

    /// Creates a stream holding a copy of data, positioned at its start.
    ///
    public PDFBlockStream(byte[] data)
    {
        write(data, 0, data.length);
        // write leaves the position at the end of data; resetting it makes the new stream read
        // from its first byte.
        position = 0;
    }

    /// Gets the blocks; the last one may be only partly used.
    ///
    public ArrayList<byte[]> getBlocks()
    {
        return blocks;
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
            ensureCapacity(value);
            // Without this, bytes left in the blocks by an earlier shrink would reappear between
            // the old and new length.
            clearRange(length, value);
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
        if (value < 0)
        {
            throw new IllegalArgumentException("Negative position.");
        }
        // A position past the length is allowed: reads then return nothing and the next write
        // zero-fills the gap.
        position = value;
    }

    @Override
    public int peek()
    {
        if (position >= length)
        {
            return -1;
        }
        return blocks.get((int) (position / BLOCK_SIZE))[(int) (position % BLOCK_SIZE)] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        // Clamps count to the bytes left, so a position at or past the length returns 0, not -1.
        int total = (int) Math.max(0, Math.min(count, length - position));
        int done = 0;
        while (done < total)
        {
            int inBlock = (int) (position % BLOCK_SIZE);
            // Each copy stops at a block boundary; e.g. at position 16380 a 10-byte read copies 4
            // bytes, then 6 from the next block.
            int n = Math.min(total - done, BLOCK_SIZE - inBlock);
            System.arraycopy(blocks.get((int) (position / BLOCK_SIZE)), inBlock, buffer, offset + done, n);
            done += n;
            position += n;
        }
        return total;
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
    {
        long end = position + count;
        ensureCapacity(end);
        // The blocks may still hold bytes beyond length from a shrink, so the skipped range is
        // zeroed before writing.
        if (position > length)
        {
            clearRange(length, position);
        }
        int done = 0;
        while (done < count)
        {
            int inBlock = (int) (position % BLOCK_SIZE);
            int n = Math.min(count - done, BLOCK_SIZE - inBlock);
            System.arraycopy(buffer, offset + done, blocks.get((int) (position / BLOCK_SIZE)), inBlock, n);
            done += n;
            position += n;
        }
        length = Math.max(length, position);
    }

    @Override
    public void writeByte(byte value)
    {
        ensureCapacity(position + 1);
        if (position > length)
        {
            clearRange(length, position);
        }
        blocks.get((int) (position / BLOCK_SIZE))[(int) (position % BLOCK_SIZE)] = value;
        position++;
        length = Math.max(length, position);
    }

    @Override
    public byte[] toArray()
    {
        byte[] result = new byte[(int) length];
        for (int i = 0, done = 0; done < result.length; i++)
        {
            // Only the last block may be copied partly; e.g. a length of 20000 copies 16384 bytes,
            // then 3616.
            int n = Math.min(BLOCK_SIZE, result.length - done);
            System.arraycopy(blocks.get(i), 0, result, done, n);
            done += n;
        }
        return result;
    }

    @Override
    public void writeTo(Stream output)
    {
        long left = length;
        for (int i = 0; left > 0; i++)
        {
            int n = (int) Math.min(BLOCK_SIZE, left);
            output.write(blocks.get(i), 0, n);
            left -= n;
        }
    }

    @Override
    public PDFBlockStream clone()
    {
        PDFBlockStream copy = new PDFBlockStream();
        for (byte[] block : blocks)
        {
            // Each block is copied, so writes to the copy never reach this stream's blocks.
            copy.blocks.add(block.clone());
        }
        copy.length = length;
        copy.position = position;
        return copy;
    }

    private void ensureCapacity(long size)
    {
        // Rounds up to whole blocks; e.g. a size of 16385 needs two blocks.
        while ((long) blocks.size() * BLOCK_SIZE < size)
        {
            blocks.add(new byte[BLOCK_SIZE]);
        }
    }

    private void clearRange(long from, long to)
    {
        for (long p = from; p < to; p++)
        {
            blocks.get((int) (p / BLOCK_SIZE))[(int) (p % BLOCK_SIZE)] = 0;
        }
    }
}
