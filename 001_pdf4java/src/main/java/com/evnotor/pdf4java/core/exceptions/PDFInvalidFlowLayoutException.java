package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFInvalidFlowLayoutException extends PDFException
{
    /**
     * Adds no state to PDFException; each constructor forwards message and cause unchanged, so any
     * catch of PDFException or RuntimeException receives it.
     */
    public PDFInvalidFlowLayoutException()
    {
        super();
    }

    public PDFInvalidFlowLayoutException(String message)
    {
        super(message);
    }

    public PDFInvalidFlowLayoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
