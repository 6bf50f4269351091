package com.evnotor.pdf4java.graphics.images.exceptions;

import com.evnotor.pdf4java.core.exceptions.PDFException;

/// Thrown when a TIFF image cannot be decoded.
///
public class TiffDecodeException extends PDFException
{
    public TiffDecodeException(String message)
    {
        super(message);
    }
}
