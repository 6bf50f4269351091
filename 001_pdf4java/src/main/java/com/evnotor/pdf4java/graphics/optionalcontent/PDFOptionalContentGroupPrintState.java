package com.evnotor.pdf4java.graphics.optionalcontent;

/// When the content of an optional content group is printed.
public enum PDFOptionalContentGroupPrintState
{
    PRINT_WHEN_VISIBLE, NEVER_PRINT
}
