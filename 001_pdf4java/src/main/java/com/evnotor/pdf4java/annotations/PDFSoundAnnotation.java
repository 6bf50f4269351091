/*
 * Wraps a sound markup annotation: a new one gets /Subtype /Sound in the inherited dictionary, and
 * a loaded dictionary keeps its own /Subtype.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A sound annotation.
public class PDFSoundAnnotation extends PDFMarkupAnnotation
{
    public PDFSoundAnnotation()
    {
        super();
        cosAnnotation.put(PDFCosNames.Subtype, new PDFCosName("/Sound"));
    }

    public PDFSoundAnnotation(PDFCosDictionary annotation)
    {
        super(annotation);
    }
}
