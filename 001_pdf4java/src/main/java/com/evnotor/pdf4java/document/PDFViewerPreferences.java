package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// How a viewer presents the document (the catalog's /ViewerPreferences).
public class PDFViewerPreferences
{
    private final PDFCosDictionary cosViewerPreferences;

    public PDFViewerPreferences()
    {
        this(new PDFCosDictionary());
    }

    public PDFViewerPreferences(PDFCosDictionary cosViewerPreferences)
    {
        this.cosViewerPreferences = cosViewerPreferences;
    }

    public PDFCosDictionary getCosViewerPreferences()
    {
        return cosViewerPreferences;
    }
}
