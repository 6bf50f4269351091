/*
 * Unchecked exception that the other exceptions here extend; each constructor passes its message
 * and cause unchanged to RuntimeException.
 */
package com.evnotor.pdf4java.core.exceptions;

/// Unchecked exception of the library.
///
public class PDFException extends RuntimeException
{
    public PDFException()
    {
        super();
    }

    public PDFException(String message)
    {
        super(message);
    }

    public PDFException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
