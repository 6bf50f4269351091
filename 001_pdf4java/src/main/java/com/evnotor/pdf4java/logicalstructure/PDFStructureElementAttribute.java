package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// An attribute object of a structure element (an entry of /A).
public class PDFStructureElementAttribute
{
    private final PDFCosDictionary cosAttribute = new PDFCosDictionary();

    public PDFStructureElementAttribute()
    {
    }

    public PDFCosDictionary getCosAttribute()
    {
        return cosAttribute;
    }
}
