package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.digitalsignatures.PDFBaseDigitalSignature;

import java.util.Map;

/// Represents a digital signature dictionary written as a standalone object, recording the offsets of its Contents and ByteRange entries.
///
public class PDFCosDigitalSignatureDictionary extends PDFCosDictionaryContainer
{
    private PDFBaseDigitalSignature signature;

    public long getContentsStartOffset()
    {
        return contentsStartOffset;
    }

    public void setContentsStartOffset(long contentsStartOffset)
    {
        this.contentsStartOffset = contentsStartOffset;
    }

    public long getContentsEndOffset()
    {
        return contentsEndOffset;
    }

    public void setContentsEndOffset(long contentsEndOffset)
    {
        this.contentsEndOffset = contentsEndOffset;
    }

    public long getByteRangeOffset()
    {
        return byteRangeOffset;
    }

    public void setByteRangeOffset(long byteRangeOffset)
    {
        this.byteRangeOffset = byteRangeOffset;
    }

    private long contentsStartOffset;

    private long contentsEndOffset;

    private long byteRangeOffset;

    public PDFCosDigitalSignatureDictionary(PDFBaseDigitalSignature signature)
    {
        this.signature = signature;
    }

    public PDFCosDigitalSignatureDictionary(PDFCosDictionary signatureDictionary)
    {
        // Copy the entries, shallow-cloning each value
        for (Map.Entry<PDFCosName, PDFCosObject> item : signatureDictionary.getItems().entrySet())
        {
            this.put(item.getKey(), item.getValue().shallowClone());
        }

        // If the Contents entry is present in the source dictionary, store it as a raw string
        PDFCosString contents = signatureDictionary.getAsCosString(PDFCosNames.Contents, null);
        if (contents != null)
        {
            String contentsHolder = CodePointUtils.encodeBytes(contents.getBinaryValue());
            this.put(PDFCosNames.Contents, new PDFCosRawString(contentsHolder));
        }
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        // Always writes, bypassing the modified and per-session checks of the base class. Each
        // save therefore rewrites the object and refreshes the recorded offsets.
        this.writeNoCheck(writer, documentEncryptionId);
    }

    /// Writes the dictionary container to the output writer as a standalone object.
    ///
    @Override
    public void writeNoCheck(Object writerObj, long documentEncryptionId)
    {
        // The signature decides how much room the Contents value reserves.
        int estimatedSignatureSize = this.signature != null ? this.signature.computeRequiredContentsLength() : 0;

        CosOutputWriter writer = writerObj instanceof CosOutputWriter ? (CosOutputWriter)writerObj : null;

        // Write blank signature to value, add to the dictionary
        if (this.signature != null)
        {
            // A zero-filled placeholder of the estimated size replaces any Contents copied in by
            // the constructor. Without a signature, the copied Contents is written as it is.
            String contentsHolder = CodePointUtils.encodeBytes(new byte[estimatedSignatureSize]);
            this.put(PDFCosNames.Contents, new PDFCosRawString(contentsHolder));
        }

        // Write the blank byte range placeholder value to the dictionary
        if (this.signature != null)
        {
            // Spaces reserve a fixed width for the ByteRange text. Whatever later replaces it at
            // byteRangeOffset must fit within the brackets, or later offsets would shift.
            String byteRangeHolder = "[                                ]";
            this.put(PDFCosNames.ByteRange, new PDFCosRawString(byteRangeHolder));
        }

        // The offset is stored at the index of this object's number.
        writer.getObjectOffsets()[(int)this.getObjectNumber()] = writer.getStream().getPosition();

        // write indirect object number
        PdfStreamWriter.writeLong(writer.getStream(), this.getObjectNumber());
        PdfStreamWriter.writeAscii(writer.getStream(), "0 obj\n");

        // write dictionary
        {
            PdfStreamWriter.writeAscii(writer.getStream(), "<<\n");

            for (Map.Entry<PDFCosName, PDFCosObject> item : this.items.entrySet())
            {
                PDFCosDictionaryContainer object = item.getValue() instanceof PDFCosDictionaryContainer
                        ? (PDFCosDictionaryContainer)item.getValue()
                        : null;
                if (object != null)
                {
                    // Container values are written as references by object number.
                    PdfStreamWriter.writeAscii(writer.getStream(), item.getKey().getValue() + " ");
                    PdfStreamWriter.writeLong(writer.getStream(), object.getObjectNumber()); // Write an indirect reference to the object
                    PdfStreamWriter.writeAscii(writer.getStream(), "0 R\n");
                }
                else
                {
                    PdfStreamWriter.writeAscii(writer.getStream(), item.getKey().getValue() + " ");

                    if (item.getKey().equals(PDFCosNames.ByteRange))
                    {
                        // Recorded after the key and its space, so it points at the start of the
                        // value.
                        this.byteRangeOffset = writer.getStream().getPosition();
                    }

                    if (item.getKey().equals(PDFCosNames.Contents))
                    {
                        // Start and end bracket exactly the written Contents value, so their
                        // difference is its encoded length.
                        this.contentsStartOffset = writer.getStream().getPosition();
                    }

                    item.getValue().save(writer, documentEncryptionId);

                    if (item.getKey().equals(PDFCosNames.Contents))
                    {
                        this.contentsEndOffset = writer.getStream().getPosition();
                    }
                }
            }

            PdfStreamWriter.writeAscii(writer.getStream(), ">>");
        }

        // write end of object
        {
            PdfStreamWriter.writeAscii(writer.getStream(), "\nendobj\r\n");
        }
    }
}
