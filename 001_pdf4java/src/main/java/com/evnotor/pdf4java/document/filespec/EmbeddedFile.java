/*
 * Wraps an /EF dictionary and keeps a wrapper of its /F stream in a field. The reading constructor
 * builds that wrapper once, and setEmbeddedFileStream changes the field and the dictionary
 * together so the two stay in step.
 */
package com.evnotor.pdf4java.document.filespec;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// The embedded file dictionary (/EF) of a file specification.
public class EmbeddedFile
{
    private final PDFCosDictionary cosObject;
    private EmbeddedFileStream embeddedFileStream;

    public EmbeddedFile()
    {
        cosObject = new PDFCosDictionary();
    }

    public EmbeddedFile(PDFCosDictionary cosObject)
    {
        this.cosObject = cosObject;
        // When /F is missing or is not a stream, the wrapper stays null.
        PDFCosStream stream = cosObject.getAsCosStream(PDFCosNames.F, null);
        if (stream != null)
            embeddedFileStream = new EmbeddedFileStream(stream);
    }

    public PDFCosDictionary getCosObject()
    {
        return cosObject;
    }

    /// The stream of the file (/F); null when absent.
    public EmbeddedFileStream getEmbeddedFileStream()
    {
        return embeddedFileStream;
    }

    public void setEmbeddedFileStream(EmbeddedFileStream value)
    {
        embeddedFileStream = value;
        cosObject.put(PDFCosNames.F, value != null ? value.getStream() : null);
    }
}
