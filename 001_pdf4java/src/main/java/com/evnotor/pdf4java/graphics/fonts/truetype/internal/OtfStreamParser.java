package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFontFeatures;

/// Reads a TrueType/OpenType font file (or one font of a collection) into an OtfFont.
public class OtfStreamParser
{
    private Stream input;

    private int ttcIndex;

    private int[] requiredTableTags;

    /// Creates a parser of the font at ttcIndex in the stream; requiredTableTags (null = all)
    /// are the tables to load.
    public OtfStreamParser(Stream input, int ttcIndex, int[] requiredTableTags)
    {
        this.input = input;
        this.ttcIndex = ttcIndex;
        this.requiredTableTags = requiredTableTags;
    }

    /// Loads the font as it is (a FontFile2 program of a document).
    public OtfFont loadFont()
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    /// Loads the font to draw text with the given features.
    public OtfFont loadFont(PDFTrueTypeFontFeatures fontFeatures, boolean subset)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
