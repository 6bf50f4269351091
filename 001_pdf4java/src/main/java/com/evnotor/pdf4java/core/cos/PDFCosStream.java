package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFStandardSecurityHandler;

import java.util.HashMap;
import java.util.function.Consumer;

/// A PDF stream: a dictionary written as a standalone object, followed by its data.
///
public class PDFCosStream extends PDFCosDictionaryContainer
{
    /// The stream data as stored in the file (still filtered); null while not loaded.
    ///
    protected PDFStream internalStream;

    private long streamSourceOffset;

    private boolean isInlineImageStream;

    private boolean isInternalContentStream;

    /// Creates a stream with an empty dictionary and empty data.
    ///
    public PDFCosStream()
    {
        internalStream = new PDFBlockStream();
    }

    /// Creates a stream over the given dictionary items (the map is shared), with empty data.
    ///
    public PDFCosStream(HashMap<PDFCosName, PDFCosObject> items)
    {
        super(items);
        internalStream = new PDFBlockStream();
    }

    /// Gets the stored (still filtered) data.
    ///
    public PDFStream getInternalStream()
    {
        return internalStream;
    }

    public void setInternalStream(PDFStream internalStream)
    {
        this.internalStream = internalStream;
    }

    /// Gets the stored data as an array.
    ///
    public byte[] getStream()
    {
        return internalStream != null ? internalStream.toArray() : new byte[0];
    }

    /// Replaces the stored data.
    ///
    public void setStream(byte[] data)
    {
        setInternalStream(new PDFBlockStream(data));
    }

    /// Gets the data with the stream's filters removed.
    ///
    public PDFStream getDecodedStream()
    {
        if (internalStream == null)
        {
            return new PDFBlockStream();
        }
        PDFCosArray filters = new PDFCosArray();
        PDFCosArray parms = new PDFCosArray();
        PDFFilter.prepareFiltersListForDecoding(this, filters, parms);
        PDFStream input = internalStream.clone();
        input.setPosition(0);
        PDFStream result = PDFFilter.decodeGenericStream(input, filters, parms, isInlineImageStream);
        result.setPosition(0);
        return result;
    }

    /// Gets whether the data has not been read from the source file yet.
    ///
    public boolean getIsLoadedPartially()
    {
        return internalStream == null && streamSourceOffset > 0;
    }

    /// Gets the offset of the data in the source file.
    ///
    public long getStreamSourceOffset()
    {
        return streamSourceOffset;
    }

    public void setStreamSourceOffset(long streamSourceOffset)
    {
        this.streamSourceOffset = streamSourceOffset;
    }

    public boolean getIsInlineImageStream()
    {
        return isInlineImageStream;
    }

    public void setIsInlineImageStream(boolean value)
    {
        isInlineImageStream = value;
    }

    public boolean getIsInternalContentStream()
    {
        return isInternalContentStream;
    }

    public void setIsInternalContentStream(boolean value)
    {
        isInternalContentStream = value;
    }

    /// Gets whether handler leaves this stream unencrypted: an xref stream, or a metadata stream
    /// when the handler's EncryptMetadata is false.
    ///
    public boolean isLeftInClear(PDFSecurityHandler handler)
    {
        String type = getAsString(PDFCosNames.Type, "");
        return type.equals("/XRef") || (type.equals("/Metadata") && handler instanceof PDFStandardSecurityHandler
                && !((PDFStandardSecurityHandler) handler).getEncryptMetadata());
    }

    /// Writes the stream as a standalone object: dictionary with /Length, then the encrypted data.
    ///
    @Override
    public void writeNoCheck(Object writerObj, long documentEncryptionId)
    {
        CosOutputWriter writer = (CosOutputWriter) writerObj;
        byte[] data = isLeftInClear(writer.getSecurityHandler()) ? getStream() : encryptData(writer, getStream(), objectNumber);
        writeObject(writer, data.length, out -> out.write(data, 0, data.length));
    }

    /// Writes the stream as a standalone object around its data: the dictionary with /Length
    /// length, then what writeData writes to the output.
    ///
    protected void writeObject(CosOutputWriter writer, long length, Consumer<Stream> writeData)
    {
        writtenId = writer.getWriteSessionId();
        Stream out = writer.getStream();
        writer.getObjectOffsets()[(int) objectNumber] = out.getPosition();
        items.put(PDFCosNames.Length, new PDFCosNumber(length));

        PdfStreamWriter.writeLong(out, objectNumber);
        out.write(OBJ_START, 0, OBJ_START_LENGTH);
        saveDictionary(writer, objectNumber);
        PdfStreamWriter.writeAscii(out, "\r\nstream\r\n");
        writeData.accept(out);
        PdfStreamWriter.writeAscii(out, "\r\nendstream");
        out.write(OBJ_END, 0, OBJ_END_LENGTH);
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        if (!(other instanceof PDFCosStream) || !super.isLogicalMatch(other))
        {
            return false;
        }
        return java.util.Arrays.equals(getStream(), ((PDFCosStream) other).getStream());
    }
}
