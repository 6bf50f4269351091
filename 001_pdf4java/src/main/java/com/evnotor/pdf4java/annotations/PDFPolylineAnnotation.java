/*
 * Wraps a polyline markup annotation: the no-argument constructor writes /Subtype /PolyLine into
 * the inherited dictionary, while the wrapping constructor leaves a loaded dictionary's /Subtype
 * as it is.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A polyline annotation: an open polygon drawn on the page.
public class PDFPolylineAnnotation extends PDFMarkupAnnotation
{
    public PDFPolylineAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/PolyLine"));
    }

    public PDFPolylineAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }
}
