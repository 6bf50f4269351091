package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A group attributes dictionary (/Group) of a page or form XObject.
public class PDFGroupXObject
{
    protected PDFCosDictionary cosGroup;

    /// Wraps a /Group dictionary.
    public PDFGroupXObject(PDFCosDictionary cosGroup)
    {
        this.cosGroup = cosGroup;
    }

    /// Gets the /Group dictionary.
    public PDFCosDictionary getCosGroup()
    {
        return cosGroup;
    }
}
