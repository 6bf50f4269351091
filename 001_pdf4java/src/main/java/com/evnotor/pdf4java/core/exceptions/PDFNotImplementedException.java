package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFNotImplementedException extends PDFException
{
    /**
     * Adds no state to PDFException; each constructor forwards message and cause unchanged, so any
     * catch of PDFException also receives it.
     */
    public PDFNotImplementedException()
    {
        super();
    }

    public PDFNotImplementedException(String message)
    {
        super(message);
    }

    public PDFNotImplementedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
