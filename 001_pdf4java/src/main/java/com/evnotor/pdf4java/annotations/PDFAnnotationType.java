package com.evnotor.pdf4java.annotations;

/// The kinds of annotation the library tells apart.
public enum PDFAnnotationType
{
    UNKNOWN,
    TEXT,
    FREE_TEXT,
    LINE,
    LINK,
    FILE_ATTACHMENT,
    REDACTION,
    WIDGET,
    POPUP
}
