/*
 * Wraps a polygon markup annotation: the no-argument constructor writes /Subtype /Polygon into the
 * inherited dictionary, while the wrapping constructor leaves a loaded dictionary's /Subtype as it
 * is.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A polygon annotation: a closed polygon drawn on the page.
public class PDFPolygonAnnotation extends PDFMarkupAnnotation
{
    public PDFPolygonAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Polygon"));
    }

    public PDFPolygonAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }
}
