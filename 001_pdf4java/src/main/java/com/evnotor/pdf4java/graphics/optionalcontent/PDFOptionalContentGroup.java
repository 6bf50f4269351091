package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// An optional content group (/OCG): content that can be shown or hidden as a whole.
public class PDFOptionalContentGroup extends PDFOptionalContentBase
{
    /// Wraps an /OCG dictionary.
    public PDFOptionalContentGroup(PDFCosDictionary cosOC)
    {
        super(cosOC);
    }
}
