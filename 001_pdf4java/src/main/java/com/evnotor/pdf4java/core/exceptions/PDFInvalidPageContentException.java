package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFInvalidPageContentException extends PDFException
{
    /**
     * Adds no state to PDFException; each constructor forwards message and cause unchanged, so any
     * catch of PDFException or RuntimeException receives it.
     */
    public PDFInvalidPageContentException()
    {
        super();
    }

    public PDFInvalidPageContentException(String message)
    {
        super(message);
    }

    public PDFInvalidPageContentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
