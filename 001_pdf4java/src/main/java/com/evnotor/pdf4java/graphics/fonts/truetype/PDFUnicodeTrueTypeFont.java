package com.evnotor.pdf4java.graphics.fonts.truetype;

/// A TrueType font written as a composite (Type0, Identity-H) font, so it shows any character
/// the font has, not only those of one single-byte encoding.
public class PDFUnicodeTrueTypeFont extends PDFTrueTypeFont
{
    /// Loads the first font of the file as a composite font, subset on save.
    public PDFUnicodeTrueTypeFont(String fontPath, double size, boolean embedded)
    {
        super(fontPath, 0, size, embedded, true, null);
    }
}
