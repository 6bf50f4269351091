package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/// Base class of all COS objects.
///
public abstract class PDFCosObject implements Cloneable
{
    /// Written after the object number to start an indirect object.
    ///
    public static final byte[] OBJ_START = "0 obj\r\n".getBytes(StandardCharsets.US_ASCII);

    public static final int OBJ_START_LENGTH = OBJ_START.length;

    /// Written after the object body to end an indirect object.
    ///
    public static final byte[] OBJ_END = "\r\nendobj\r\n".getBytes(StandardCharsets.US_ASCII);

    public static final int OBJ_END_LENGTH = OBJ_END.length;

    /// The kind of this object.
    ///
    protected PDFCosObjectType objectType;

    private boolean loadRequired;

    /// Gets the kind of this object.
    ///
    public PDFCosObjectType getType()
    {
        return objectType;
    }

    /// Gets whether the object holds references that still have to be resolved.
    ///
    public boolean isLoadRequired()
    {
        return loadRequired;
    }

    public void setIsLoadRequired(boolean value)
    {
        loadRequired = value;
    }

    /// Writes the object in PDF syntax to the writer's stream.
    ///
    /// @param documentEncryptionId The number of the enclosing indirect object, used to encrypt strings and streams.
    public abstract void save(CosOutputWriter writer, long documentEncryptionId);

    /// Returns whether this object has the same logical structure as other, disregarding states and representations.
    ///
    public abstract boolean isLogicalMatch(PDFCosObject other);

    /// Encrypts data with the writer's handler for the object number; the data is returned when the handler does not encrypt.
    ///
    protected static byte[] encryptData(CosOutputWriter writer, byte[] data, long objectNumber)
    {
        PDFSecurityHandler handler = writer.getSecurityHandler();
        if (handler != null)
        {
            byte[] encrypted = handler.encryptBytes(data, (int) objectNumber, 0);
            if (encrypted != null)
            {
                return encrypted;
            }
        }
        return data;
    }

    /// Creates a copy of this object whose nested objects are shared with this one. A copied
    /// standalone object is a new object: it has no object numbers yet and counts as modified.
    ///
    public PDFCosObject shallowClone()
    {
        PDFCosObject copy;
        try
        {
            copy = (PDFCosObject) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
        if (copy instanceof PDFCosDictionary)
        {
            PDFCosDictionary dict = (PDFCosDictionary) copy;
            dict.items = new HashMap<>(dict.items);
        }
        if (copy instanceof PDFCosDictionaryContainer)
        {
            PDFCosDictionaryContainer container = (PDFCosDictionaryContainer) copy;
            container.objectNumber = 0;
            container.sourceObjectNumber = 0;
            container.setOriginalObjectNumber(0);
            container.setFileOffset(0);
            container.processedId = 0;
            container.writtenId = 0;
            container.ownerId = 0;
            container.setModified(true);
        }
        return copy;
    }
}
