package com.evnotor.pdf4java.graphics.optionalcontent;

/// The state of an optional content group when the document is opened.
public enum PDFOptionalContentGroupDefaultState
{
    ON, OFF
}
