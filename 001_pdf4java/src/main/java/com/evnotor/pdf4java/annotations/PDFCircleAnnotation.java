/*
 * Writes the /Circle subtype into new circle annotations; a loaded dictionary keeps whatever
 * subtype it already has.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A circle annotation: an ellipse drawn on the page.
public class PDFCircleAnnotation extends PDFMarkupAnnotation
{
    public PDFCircleAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Circle"));
    }

    public PDFCircleAnnotation(PDFCosDictionary annotation)
    {
        // The dictionary is wrapped as given; no subtype is written or checked.
        super(annotation);
    }
}
