/*
 * Represents an array written as its own numbered indirect object under the write-session protocol
 * of IPDFCosObjectContainer. processObject, assignObjectNumber and write each compare the writer's
 * session id with an id stored here, so each acts at most once per session. Numbers must be
 * assigned before writing, because writeNoCheck indexes the writer's offset table with
 * objectNumber. In an incremental update, an array read from a file keeps its source number and is
 * rewritten only when it has changed or been renumbered.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

/// A PDF array written as a standalone object, identified by a COS object number.
///
public class PDFCosArrayContainer extends PDFCosArray implements IPDFCosObjectContainer
{
    private long objectNumber;
    private long sourceObjectNumber;
    private int processedId;
    private int writtenId;
    private int ownerId;

    public PDFCosArrayContainer()
    {
        // Replaces the ARRAY type set by the superclass constructor, so a parent array's
        // getModified does not look into this object.
        objectType = PDFCosObjectType.COS;
    }

    @Override
    public long getNumber()
    {
        return objectNumber;
    }

    /// Numbers change only through the assign methods; this setter ignores its argument, as the dictionary container's does.
    ///
    @Override
    public void setNumber(long newNumber)
    {
    }

    public long getSourceObjectNumber()
    {
        return sourceObjectNumber;
    }

    public void setSourceObjectNumber(long sourceObjectNumber)
    {
        this.sourceObjectNumber = sourceObjectNumber;
    }

    @Override
    public void clearObject()
    {
        items.clear();
    }

    @Override
    public boolean processObject(Object writer)
    {
        int id = ((CosOutputWriter) writer).getWriteSessionId();
        // True only on the first call with a given session id: three calls in session 3 give true,
        // false, false.
        boolean result = processedId != id;
        processedId = id;
        return result;
    }

    @Override
    public long assignObjectNumber(Object writerObj, long objectNumber)
    {
        CosOutputWriter writer = (CosOutputWriter) writerObj;
        if (writer.getWriteSessionId() != ownerId)
        {
            ownerId = writer.getWriteSessionId();
            // A full write numbers every object afresh. An incremental update reuses the number
            // the object was read with, and only new objects (sourceObjectNumber 0) take a fresh
            // one.
            if (!writer.isIncrementalUpdate() || sourceObjectNumber == 0)
            {
                // Post-increment stores the given number and returns the next one: 7 is stored and
                // 8 returned. Repeat calls in the session and reused source numbers return the
                // argument unchanged.
                this.objectNumber = objectNumber++;
            }
            else
            {
                this.objectNumber = sourceObjectNumber;
            }
        }
        return objectNumber;
    }

    @Override
    public long assignObjectNumberNoCheck(Object writer, long objectNumber)
    {
        ownerId = ((CosOutputWriter) writer).getWriteSessionId();
        this.objectNumber = objectNumber;
        return objectNumber + 1;
    }

    @Override
    public void write(Object writerObj, long documentEncryptionId)
    {
        CosOutputWriter writer = (CosOutputWriter) writerObj;
        // Written when this session has not written it yet and at least one holds: the content
        // changed, the write is not incremental, or the number differs from the source one.
        if ((getModified() || !writer.isIncrementalUpdate() || sourceObjectNumber != objectNumber)
                && writer.getWriteSessionId() != writtenId)
        {
            writeNoCheck(writer, documentEncryptionId);
        }
    }

    @Override
    public void writeNoCheck(Object writerObj, long documentEncryptionId)
    {
        CosOutputWriter writer = (CosOutputWriter) writerObj;
        writtenId = writer.getWriteSessionId();
        // Records the byte offset for the cross-reference table before any bytes of the object;
        // objectNumber must lie within the offsets array.
        writer.getObjectOffsets()[(int) objectNumber] = writer.getStream().getPosition();
        PdfStreamWriter.writeLong(writer.getStream(), objectNumber);
        writer.getStream().write(OBJ_START, 0, OBJ_START_LENGTH);
        // The object's own number is passed as the encryption id for its items.
        saveArray(writer, objectNumber);
        writer.getStream().write(OBJ_END, 0, OBJ_END_LENGTH);
    }

    @Override
    public PDFCosObject shallowClone()
    {
        PDFCosArrayContainer copy = (PDFCosArrayContainer) super.shallowClone();
        // The copy is a new object: numbers and session ids are cleared so it gets a fresh number
        // and is written next session, and it is marked modified.
        copy.objectNumber = 0;
        copy.sourceObjectNumber = 0;
        copy.processedId = 0;
        copy.writtenId = 0;
        copy.ownerId = 0;
        copy.setModified(true);
        return copy;
    }
}
