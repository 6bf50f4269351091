package com.evnotor.pdf4java.core.internal;

import com.evnotor.pdf4java.core.cos.PDFCosObject;

/// One cross-reference entry of a loaded file, with the object once it is read.
///
public class CosObjectSlot
{
    private final long offset;
    private final int generation;
    private final char entryType;
    private PDFCosObject object;

    /// Creates an entry.
    ///
    /// @param offset The file offset ('n'), or the number of the object stream ('o').
    /// @param generation The generation number ('n'), or the index in the object stream ('o').
    /// @param entryType 'n' in use, 'o' in an object stream, 'f' free.
    public CosObjectSlot(long offset, int generation, char entryType)
    {
        this.offset = offset;
        this.generation = generation;
        this.entryType = entryType;
    }

    /// Creates a copy of slot, sharing its object.
    ///
    public CosObjectSlot(CosObjectSlot slot)
    {
        this(slot.offset, slot.generation, slot.entryType);
        this.object = slot.object;
    }

    public long getOffset()
    {
        return offset;
    }

    public int getGeneration()
    {
        return generation;
    }

    public char getEntryType()
    {
        return entryType;
    }

    /// Gets the object read for this entry, or null while it is not read.
    ///
    public PDFCosObject getObject()
    {
        return object;
    }

    public void setObject(PDFCosObject object)
    {
        this.object = object;
    }
}
