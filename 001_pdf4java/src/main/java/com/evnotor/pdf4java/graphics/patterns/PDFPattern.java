package com.evnotor.pdf4java.graphics.patterns;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// A pattern (/Pattern resource): a tiling pattern (type 1) or a shading pattern (type 2).
public class PDFPattern
{
    protected PDFCosDictionary cosPattern;

    /// Wraps a pattern dictionary (a stream for tiling patterns).
    protected PDFPattern(PDFCosDictionary cosPattern)
    {
        this.cosPattern = cosPattern;
    }

    /// Creates the pattern of a pattern dictionary.
    public static PDFPattern createFromCosPattern(PDFCosDictionary cosPattern)
    {
        if ((int)cosPattern.getAsNumber(PDFCosNames.PatternType, 0) == 2)
            return new PDFShadingPattern(cosPattern);
        return new PDFPattern(cosPattern);
    }

    /// Gets the pattern dictionary (or stream).
    public PDFCosDictionary getCosPattern()
    {
        return cosPattern;
    }
}
