package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;

/// The document information dictionary (title, author, dates, ...).
public class PDFDocumentInformation
{
    private final PDFCosDictionaryContainer cosDocumentInformation;

    public PDFDocumentInformation()
    {
        this(new PDFCosDictionaryContainer());
    }

    public PDFDocumentInformation(PDFCosDictionaryContainer cosDocumentInformation)
    {
        this.cosDocumentInformation = cosDocumentInformation;
    }

    public PDFCosDictionaryContainer getCosDocumentInformation()
    {
        return cosDocumentInformation;
    }
}
