package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFInvalidPasswordException extends PDFSecurityException
{
    /**
     * Adds no state to PDFSecurityException; each constructor forwards message and cause
     * unchanged, so a catch of PDFSecurityException or PDFException receives it.
     */
    public PDFInvalidPasswordException()
    {
        super();
    }

    public PDFInvalidPasswordException(String message)
    {
        super(message);
    }

    public PDFInvalidPasswordException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
