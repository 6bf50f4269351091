package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFInvalidDataException extends PDFException
{
    /**
     * Adds no state to PDFException; each constructor passes message and cause unchanged, so a
     * catch of PDFException also receives it.
     */
    public PDFInvalidDataException()
    {
        super();
    }

    public PDFInvalidDataException(String message)
    {
        super(message);
    }

    public PDFInvalidDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
