/*
 * Wraps a rubber stamp markup annotation: the no-argument constructor writes /Subtype /Stamp into
 * the inherited dictionary, while the wrapping constructor leaves a loaded dictionary's /Subtype
 * untouched.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A rubber stamp annotation.
public class PDFRubberStampAnnotation extends PDFMarkupAnnotation
{
    public PDFRubberStampAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Stamp"));
    }

    public PDFRubberStampAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }
}
