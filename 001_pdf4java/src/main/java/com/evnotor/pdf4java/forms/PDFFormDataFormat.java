package com.evnotor.pdf4java.forms;

/// File formats for importing and exporting form data.
public enum PDFFormDataFormat
{
    FDF,
    XFDF,
    XML
}
