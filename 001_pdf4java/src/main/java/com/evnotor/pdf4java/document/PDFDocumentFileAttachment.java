package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.document.filespec.EmbeddedFile;
import com.evnotor.pdf4java.document.filespec.EmbeddedFileStream;
import com.evnotor.pdf4java.document.filespec.FileSpec;

/// A file attached to the document: its name, description and bytes.
public class PDFDocumentFileAttachment
{
    private final FileSpec fileSpec;

    /// A new attachment holding `payload` under `fileName`.
    public PDFDocumentFileAttachment(String fileName, byte[] payload)
    {
        fileSpec = new FileSpec();
        fileSpec.setFileName(fileName);
        EmbeddedFileStream stream = new EmbeddedFileStream();
        stream.setData(payload);
        EmbeddedFile embeddedFile = new EmbeddedFile();
        embeddedFile.setEmbeddedFileStream(stream);
        fileSpec.setEmbeddedFile(embeddedFile);
    }

    /// An attachment over a file specification dictionary.
    public PDFDocumentFileAttachment(PDFCosDictionary cosFileSpec)
    {
        fileSpec = new FileSpec(cosFileSpec);
    }

    public FileSpec getFileSpec()
    {
        return fileSpec;
    }

    public String getFileName()
    {
        return fileSpec.getFileName();
    }

    public String getDescription()
    {
        return fileSpec.getDescription();
    }

    public void setDescription(String value)
    {
        fileSpec.setDescription(value);
    }

    /// The bytes of the file; null when the file is not embedded.
    public byte[] getPayload()
    {
        EmbeddedFile embeddedFile = fileSpec.getEmbeddedFile();
        return embeddedFile != null && embeddedFile.getEmbeddedFileStream() != null ? embeddedFile.getEmbeddedFileStream().getData() : null;
    }
}
