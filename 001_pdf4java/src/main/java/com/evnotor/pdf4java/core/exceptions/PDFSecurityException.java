package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFSecurityException extends PDFException
{
    /**
     * Adds no state to PDFException; each constructor forwards message and cause unchanged, so a
     * catch of PDFException receives it.
     */
    public PDFSecurityException()
    {
        super();
    }

    public PDFSecurityException(String message)
    {
        super(message);
    }

    public PDFSecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
