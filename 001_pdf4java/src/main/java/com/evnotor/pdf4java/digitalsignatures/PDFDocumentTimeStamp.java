package com.evnotor.pdf4java.digitalsignatures;

/// A document time stamp (/DocTimeStamp) obtained from a time stamp authority.
public class PDFDocumentTimeStamp extends PDFBaseDigitalSignature
{
    public PDFDocumentTimeStamp()
    {
    }
}
