package com.evnotor.pdf4java.graphics.fonts;

/// The 14 standard PDF fonts, and the three CJK fonts of CjkFontId (values from 100 on).
public enum PDFStandardFontFace
{
    HELVETICA(0),
    HELVETICA_BOLD(1),
    HELVETICA_ITALIC(2),
    HELVETICA_BOLD_ITALIC(3),
    TIMES_ROMAN(4),
    TIMES_ROMAN_BOLD(5),
    TIMES_ROMAN_ITALIC(6),
    TIMES_ROMAN_BOLD_ITALIC(7),
    COURIER(8),
    COURIER_BOLD(9),
    COURIER_ITALIC(10),
    COURIER_BOLD_ITALIC(11),
    SYMBOL(12),
    ZAPFDINGBATS(13),
    HANYANGSYSTEMSGOTHICMEDIUM(100),
    SINOTYPESONGLIGHT(101),
    KOZMINPROVIREGULAR(102);

    private final int value;

    PDFStandardFontFace(int value)
    {
        this.value = value;
    }

    /// Returns the index of the face in StandardFontData, or 100 plus its index in CjkFontId.
    public int getValue()
    {
        return value;
    }
}
