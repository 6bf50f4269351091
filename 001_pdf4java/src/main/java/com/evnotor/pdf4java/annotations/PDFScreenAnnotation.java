package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A screen annotation: a region of the page where media is played.
public class PDFScreenAnnotation extends PDFAnnotation
{
    public PDFScreenAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
    }
}
