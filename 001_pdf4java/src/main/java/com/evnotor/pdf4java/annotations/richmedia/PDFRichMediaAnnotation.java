package com.evnotor.pdf4java.annotations.richmedia;

import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A rich media annotation: a region of the page showing rich media content.
public class PDFRichMediaAnnotation extends PDFAnnotation
{
    public PDFRichMediaAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
    }
}
