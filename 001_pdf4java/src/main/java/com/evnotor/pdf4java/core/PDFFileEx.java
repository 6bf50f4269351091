package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.core.io.Stream;

/// A PDF file loaded completely: every object read and every reference resolved.
///
public class PDFFileEx extends PDFFile
{
    public PDFFileEx(Stream source, String password)
    {
        super(source, password, null);
    }
}
