package com.evnotor.pdf4java.content.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A snapshot of a page showing only one optional content group: a page-like dictionary with
/// /Contents, /Resources, /MediaBox, /CropBox and /Rotate.
public class PDFPageOptionalContent
{
    private final PDFCosDictionary cosDictionary;

    public PDFPageOptionalContent(PDFCosDictionary cosDictionary)
    {
        this.cosDictionary = cosDictionary;
    }

    /// The page-like dictionary of the snapshot.
    public PDFCosDictionary getCosDictionary()
    {
        return cosDictionary;
    }
}
