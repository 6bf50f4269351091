/*
 * Builds or wraps a shading pattern dictionary of pattern type 2, which fills an area with a
 * shading.
 */
package com.evnotor.pdf4java.graphics.patterns;

import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;

/// A shading pattern (type 2): fills with a shading.
public class PDFShadingPattern extends PDFPattern
{
    /// Creates a pattern that paints the shading.
    public PDFShadingPattern(PDFShading shading)
    {
        super(new PDFCosDictionaryContainer());
        cosPattern.put(PDFCosNames.Type, PDFCosNames.Pattern);
        cosPattern.put(PDFCosNames.PatternType, new PDFCosNumber(2));
        // The pattern holds the dictionary that the shading returns.
        cosPattern.put(PDFCosNames.Shading, shading.getCosShading());
    }

    /**
     * Used by PDFPattern.createFromCosPattern when /PatternType is 2, and for a dictionary read
     * from a file.
     */
    PDFShadingPattern(PDFCosDictionary cosPattern)
    {
        super(cosPattern);
    }
}
