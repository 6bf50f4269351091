package com.evnotor.pdf4java.annotations.a3d;

import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A 3D annotation: a region of the page showing 3D artwork.
public class PDF3DAnnotation extends PDFAnnotation
{
    public PDF3DAnnotation(PDFCosDictionary annotation)
    {
        super(annotation, true);
    }
}
