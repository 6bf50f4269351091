package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;

/// A whole object (an annotation, an XObject) that is part of a structure element (/Type /OBJR).
public class PDFObjectReference extends PDFStructureElementChild
{
    private PDFPage page;
    private PDFCosDictionaryContainer stream;

    public PDFObjectReference()
    {
    }

    /// The page the object is on.
    public PDFPage getPage()
    {
        return page;
    }

    public void setPage(PDFPage value)
    {
        page = value;
    }

    /// The referenced object.
    public PDFCosDictionaryContainer getStream()
    {
        return stream;
    }

    public void setStream(PDFCosDictionaryContainer value)
    {
        stream = value;
    }
}
