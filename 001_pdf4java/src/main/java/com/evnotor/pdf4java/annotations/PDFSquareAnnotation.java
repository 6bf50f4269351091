/*
 * Wraps a square markup annotation: the no-argument constructor writes /Subtype /Square into the
 * inherited dictionary, while the wrapping constructor leaves a loaded dictionary's /Subtype
 * untouched.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A square annotation: a rectangle drawn on the page.
public class PDFSquareAnnotation extends PDFMarkupAnnotation
{
    public PDFSquareAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Square"));
    }

    public PDFSquareAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }
}
