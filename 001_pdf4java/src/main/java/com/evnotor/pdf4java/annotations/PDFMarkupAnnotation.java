package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// Base of the markup annotations: those that carry an opacity and may reply to another annotation.
public class PDFMarkupAnnotation extends PDFAnnotation
{
    /// Creates a new markup annotation.
    protected PDFMarkupAnnotation()
    {
        super();
    }

    /// Wraps a loaded markup annotation dictionary; its normal appearance and actions are loaded.
    public PDFMarkupAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
    }

    /// Gets the constant opacity (/CA) of the annotation, 1.0 when absent.
    public double getOpacity()
    {
        return cosAnnotation.getAsNumber(PDFCosNames.CA, 1.0);
    }

    /// Sets the annotation this one replies to (/IRT).
    public void setInReplyTo(PDFAnnotation value)
    {
        cosAnnotation.put(PDFCosNames.IRT, value != null ? value.getCosAnnotation() : null);
    }
}
