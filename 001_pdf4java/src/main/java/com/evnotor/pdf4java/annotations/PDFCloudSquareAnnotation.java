/*
 * Marks a new square annotation as cloudy by giving it a border effect dictionary /BE whose style
 * /S is /C.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A square annotation with a cloudy border (/BE /S /C).
public class PDFCloudSquareAnnotation extends PDFSquareAnnotation
{
    public PDFCloudSquareAnnotation()
    {
        super();
        // Each instance builds its own effect dictionary, so no two annotations share one.
        PDFCosDictionary effect = new PDFCosDictionary();
        effect.put(PDFCosNames.S, PDFCosNames.C);
        cosAnnotation.put(PDFCosNames.BE, effect);
    }

    public PDFCloudSquareAnnotation(PDFCosDictionary annotation)
    {
        // A loaded dictionary keeps its own /BE, or none at all; nothing is added.
        super(annotation);
    }
}
