package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// How the document uses tagged PDF conventions (the catalog's /MarkInfo).
public class PDFMarkInformation
{
    private final PDFCosDictionary cosMarkInformation;

    public PDFMarkInformation()
    {
        this(new PDFCosDictionary());
    }

    public PDFMarkInformation(PDFCosDictionary cosMarkInformation)
    {
        this.cosMarkInformation = cosMarkInformation;
    }

    public PDFCosDictionary getCosMarkInformation()
    {
        return cosMarkInformation;
    }

    /// Whether the document is a tagged PDF (/Marked).
    public boolean getTaggedPDF()
    {
        return cosMarkInformation.getAsBool(PDFCosNames.Marked, false);
    }

    public void setTaggedPDF(boolean value)
    {
        cosMarkInformation.put(PDFCosNames.Marked, new PDFCosBoolean(value));
    }
}
