package com.evnotor.pdf4java.standards;

import com.evnotor.pdf4java.core.exceptions.PDFException;

/// A PDF/A rule broken by a document.
public class PDFAException extends PDFException
{
    private final PDFAError error;

    public PDFAException(PDFAError error, String message)
    {
        super(message);
        this.error = error;
    }

    /// The rule that is broken.
    public PDFAError getError()
    {
        return error;
    }
}
