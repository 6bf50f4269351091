package com.evnotor.pdf4java.graphics.images.exceptions;

import com.evnotor.pdf4java.core.exceptions.PDFException;

/// Thrown when a PNG image cannot be decoded.
///
public class PngDecodeException extends PDFException
{
    public PngDecodeException(String message)
    {
        super(message);
    }
}
