package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// An ink annotation: freehand strokes (/InkList).
public class PDFInkAnnotation extends PDFMarkupAnnotation
{
    public PDFInkAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Ink"));
    }

    public PDFInkAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }

    /// Reads the strokes of a loaded ink annotation. Nothing is cached: the strokes stay in
    /// /InkList and the loaded appearance draws them.
    public void initFromCosAnnotation()
    {
    }
}
