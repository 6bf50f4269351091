package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A text markup annotation: highlight, underline, squiggly underline or strike-out.
public class PDFTextMarkupAnnotation extends PDFMarkupAnnotation
{
    public PDFTextMarkupAnnotation()
    {
        super();
    }

    public PDFTextMarkupAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }

    /// Sets the kind of markup, stored as the /Subtype.
    public void setTextMarkupType(PDFTextMarkupAnnotationType value)
    {
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName(value.getSubtype()));
    }
}
