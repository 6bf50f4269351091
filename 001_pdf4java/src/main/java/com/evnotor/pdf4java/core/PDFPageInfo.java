package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.document.PDFSeparationInfo;

/// Information about a page of a PDF file.
///
public class PDFPageInfo
{
    private final PDFCosDictionary page;
    private PDFSeparationInfo separationInfo;

    /// Creates the information of the given page dictionary.
    ///
    public PDFPageInfo(PDFCosDictionary page)
    {
        this.page = page;
    }

    /// Gets the page dictionary.
    ///
    public PDFCosDictionary getCosPage()
    {
        return page;
    }

    /// Gets the separation information of the page, or null.
    ///
    public PDFSeparationInfo getSeparationInfo()
    {
        return separationInfo;
    }

    public void setSeparationInfo(PDFSeparationInfo separationInfo)
    {
        this.separationInfo = separationInfo;
    }
}
