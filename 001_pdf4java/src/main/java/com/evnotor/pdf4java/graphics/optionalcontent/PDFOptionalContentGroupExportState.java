package com.evnotor.pdf4java.graphics.optionalcontent;

/// When the content of an optional content group is exported.
public enum PDFOptionalContentGroupExportState
{
    EXPORT_WHEN_VISIBLE, NEVER_EXPORT
}
