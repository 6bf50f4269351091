package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

import java.util.HashMap;

/// Represents a PDF dictionary that lives outside of a PDF stream, identified by a COS Object Number.
///
public class PDFCosDictionaryContainer extends PDFCosDictionary implements IPDFCosObjectContainer
{
    /// The number that identifies the object in the COS document.
    ///
    protected long objectNumber;

    protected long sequenceNumber;

    /// The number of the source object in the original PDF File.
    ///
    protected long sourceObjectNumber = 0;

    /// The original object number from the source document.
    ///
    private long originalObjectNumber;

    private long fileOffset;

    protected int processedId;
    protected int writtenId;
    protected int ownerId;

    /// Initialises an empty instance of this class.
    public PDFCosDictionaryContainer()
    {
        // The COS type keeps standalone dictionaries out of a parent's modified check.
        objectType = PDFCosObjectType.COS;
    }

    /// Initialises an instance of this class.
    ///
    /// @param items The items in the dictionary.
    public PDFCosDictionaryContainer(HashMap<PDFCosName, PDFCosObject> items)
    {
        super(items);

        objectType = PDFCosObjectType.COS;
    }

    /// Initialises an instance of this class with the items of the specified dictionary.
    ///
    /// @param dictionary The dictionary whose items are copied.
    public PDFCosDictionaryContainer(PDFCosDictionary dictionary)
    {
        objectType = PDFCosObjectType.COS;

        dictionary.getKeys();
        // Entries go into this dictionary's own map, but the values are shared with the source.
        this.items.putAll(dictionary.items);
        // The default constructor marked this object as modified, so the copy is reset to
        // unmodified.
        setModified(false);
    }

    @Override
    public long getNumber()
    {
        return objectNumber;
    }

    /**
     * Numbers change only through setObjectNumber and the assign methods. This setter ignores its
     * argument.
     */
    @Override
    public void setNumber(long newNumber)
    {
        // NOP
    }

    /// Gets the number that identifies the object in the COS document.
    ///
    public long getObjectNumber()
    {
        return objectNumber;
    }

    /// Sets the number that identifies the object in the COS document.
    ///
    public void setObjectNumber(long objectNumber)
    {
        this.objectNumber = objectNumber;
    }

    /// Gets the sequence number of the object.
    ///
    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    /// Sets the sequence number of the object.
    ///
    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    /// Gets the source object number for the object, not necessarily the current object number for this object.
    ///
    public long getSourceObjectNumber()
    {
        return sourceObjectNumber;
    }

    /// Sets the source object number for the object, not necessarily the current object number for this object.
    ///
    public void setSourceObjectNumber(long sourceObjectNumber)
    {
        this.sourceObjectNumber = sourceObjectNumber;
    }

    public long getOriginalObjectNumber()
    {
        return originalObjectNumber;
    }

    public void setOriginalObjectNumber(long originalObjectNumber)
    {
        this.originalObjectNumber = originalObjectNumber;
    }

    public long getFileOffset()
    {
        return fileOffset;
    }

    public void setFileOffset(long fileOffset)
    {
        this.fileOffset = fileOffset;
    }

    @Override
    public void clearObject()
    {
        this.items.clear();
    }

    public long setObjectNumber(CosOutputWriter writer, long objectNumber)
    {
        // A number is assigned at most once per write session. Later calls in the same session
        // leave it alone and return the counter unchanged. ownerId starts at 0, so a session with
        // id 0 counts as already assigned.
        if (writer.getWriteSessionId() != ownerId)
        {
            ownerId = writer.getWriteSessionId();

            if (!writer.isIncrementalUpdate())
            {
                // A full write numbers objects in sequence: given 5, this object gets 5 and 6 is
                // returned.
                this.objectNumber = objectNumber++;
            }
            else if (this.sourceObjectNumber == 0)
            {
                this.objectNumber = objectNumber++;
            }
            else
            {
                // An incremental update reuses the source number so the new copy replaces the
                // original object. The counter is not advanced.
                this.objectNumber = this.sourceObjectNumber;
            }
        }

        return objectNumber;
    }

    @Override
    public boolean processObject(Object writer)
    {
        // True only on the first call in each write session.
        boolean result = this.processedId != ((CosOutputWriter)writer).getWriteSessionId();
        this.processedId = ((CosOutputWriter)writer).getWriteSessionId();
        return result;
    }

    public boolean isProcessed(int writerId)
    {
        return this.processedId == writerId;
    }

    @Override
    public long assignObjectNumber(Object writer, long objectNumber)
    {
        return setObjectNumber((CosOutputWriter)writer, objectNumber);
    }

    @Override
    public long assignObjectNumberNoCheck(Object writer, long objectNumber)
    {
        // Assigns unconditionally and claims the session, so a later setObjectNumber in the same
        // session keeps this number.
        this.ownerId = ((CosOutputWriter)writer).getWriteSessionId();

        this.objectNumber = objectNumber;

        return ++objectNumber;
    }

    @Override
    public void write(Object writer, long documentEncryptionId)
    {
        this.save(writer instanceof CosOutputWriter ? (CosOutputWriter)writer : null, documentEncryptionId);
    }

    // Writes the object only when it needs to be saved and has not yet been written in this session.
    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        // Written when changed, when the whole file is rewritten, or when renumbered away from its
        // source number, and at most once per session.
        if ((this.getModified() || writer.isIncrementalUpdate() == false || this.getSourceObjectNumber() != this.getObjectNumber()) && writer.getWriteSessionId() != writtenId)
        {
            this.writeNoCheck(writer, documentEncryptionId);
        }
    }

    /// Writes the dictionary container to the output writer as a standalone object.
    ///
    @Override
    public void writeNoCheck(Object writerObj, long documentEncryptionId)
    {
        CosOutputWriter writer = (CosOutputWriter)writerObj;

        this.writtenId = writer.getWriteSessionId();

        // The offset is stored at the index of the object's number, which must fall inside the
        // writer's offset array.
        writer.getObjectOffsets()[(int)this.objectNumber] = writer.getStream().getPosition();

        // write indirect object number
        PdfStreamWriter.writeLong(writer.getStream(), this.objectNumber);
        // After this header, the entries are saved with this object's number passed as the id
        // instead of documentEncryptionId.
        writer.getStream().write(PDFCosObject.OBJ_START, 0, PDFCosObject.OBJ_START_LENGTH);

        // write dictionary
        super.save(writer, this.objectNumber);

        // write end of object
        writer.getStream().write(PDFCosObject.OBJ_END, 0, PDFCosObject.OBJ_END_LENGTH);
    }

    /// Returns a value indicating whether this object is the same logical structure as the specified PDF object, disregarding any specifics about states and representations.
    ///
    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        PDFCosDictionaryContainer otherDict = other instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer)other : null;
        if (otherDict == null)
        {
            return false;
        }

        // Both sides must be containers, so a plain dictionary never matches from this side,
        // though the reverse call can.
        return super.isLogicalMatch(other);
    }

}
