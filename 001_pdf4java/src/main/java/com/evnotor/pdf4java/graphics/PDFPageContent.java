package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.document.PDFSeparationInfo;

/// The content of a page as a form XObject, to draw it on another page.
public class PDFPageContent extends PDFFormXObject
{
    private PDFSeparationInfo separationInfo;

    /// Creates the form from a page dictionary: its contents, resources and visible box.
    public PDFPageContent(PDFCosDictionary page)
    {
        super(createPageForm(page));
    }

    private static PDFCosStream createPageForm(PDFCosDictionary page)
    {
        throw new UnsupportedOperationException("gap: document");
    }

    /// Gets the separation information of the page, or null.
    public PDFSeparationInfo getSeparationInfo()
    {
        return separationInfo;
    }

    public void setSeparationInfo(PDFSeparationInfo value)
    {
        separationInfo = value;
    }
}
