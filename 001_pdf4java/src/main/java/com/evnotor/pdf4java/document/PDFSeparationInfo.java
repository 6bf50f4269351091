package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.internal.CosFileReader;

/// The separation information of a page (/SeparationInfo): the pages that are separations of one page.
public class PDFSeparationInfo
{
    private final PDFCosDictionary cosSeparationInfo;
    /// Resolves the /Pages references of a loaded file.
    private final CosFileReader cosFile;

    public PDFSeparationInfo(PDFCosDictionary cosSeparationInfo, CosFileReader cosFile)
    {
        this.cosSeparationInfo = cosSeparationInfo;
        this.cosFile = cosFile;
    }

    public PDFCosDictionary getCosSeparationInfo()
    {
        return cosSeparationInfo;
    }
}
