/*
 * Models a PDF reference to an indirect object by its object and generation numbers, both fixed at
 * construction. save writes the two numbers and then "R" to the writer's stream, and toString
 * gives the same text.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

/// A reference "n g R" to an indirect object.
///
public class PDFCosIndirectReference extends PDFCosObject
{
    private final long objectNumber;
    private final int generationNumber;

    public PDFCosIndirectReference(long objectNumber, int generationNumber)
    {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
        objectType = PDFCosObjectType.INDIRECTREFERENCE;
    }

    public long getObjectNumber()
    {
        return objectNumber;
    }

    public int getGenerationNumber()
    {
        return generationNumber;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        // A reference holds no string or stream data, so documentEncryptionId plays no part in its
        // output.
        PdfStreamWriter.writeLongs(writer.getStream(), objectNumber, generationNumber);
        PdfStreamWriter.writeAscii(writer.getStream(), "R");
    }

    @Override
    public String toString()
    {
        return objectNumber + " " + generationNumber + " R";
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        // Only another reference with both numbers equal matches, e.g. 5 0 R matches 5 0 R but not
        // 5 1 R.
        return other instanceof PDFCosIndirectReference
                && ((PDFCosIndirectReference) other).objectNumber == objectNumber
                && ((PDFCosIndirectReference) other).generationNumber == generationNumber;
    }
}
