package com.evnotor.pdf4java.standards;

import java.util.ArrayList;

/// Several PDF/A rules broken by a document.
public class PDFAAggregateException extends PDFAException
{
    private final ArrayList<PDFAException> exceptions;

    public PDFAAggregateException(PDFAError error, String message, ArrayList<PDFAException> exceptions)
    {
        super(error, message);
        this.exceptions = exceptions;
    }

    /// The broken rules, one exception each.
    public ArrayList<PDFAException> getExceptions()
    {
        return exceptions;
    }
}
