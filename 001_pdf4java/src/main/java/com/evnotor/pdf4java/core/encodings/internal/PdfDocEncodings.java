package com.evnotor.pdf4java.core.encodings.internal;

/// The single-byte encodings the library uses. An instance is the WinAnsi encoding of the standard fonts.
///
public class PdfDocEncodings extends EncodingLookup
{
    /// WinAnsiEncoding (Windows code page 1252).
    ///
    public static final EncodingLookup WIN_ANSI = new EncodingLookup("/WinAnsiEncoding", "windows-1252");

    /// MacRomanEncoding.
    ///
    public static final EncodingLookup MAC_ROMAN = new EncodingLookup("/MacRomanEncoding", "x-MacRoman");

    /// PDFDocEncoding (ISO 32000-1, Annex D): Latin-1 with its own characters at 18-1F and 80-A0.
    ///
    public static final EncodingLookup PDF_DOC = new EncodingLookup("/PDFDocEncoding", "ISO-8859-1",
            0x18, 0x02D8, 0x19, 0x02C7, 0x1A, 0x02C6, 0x1B, 0x02D9, 0x1C, 0x02DD, 0x1D, 0x02DB, 0x1E, 0x02DA, 0x1F, 0x02DC,
            0x7F, 0,
            0x80, 0x2022, 0x81, 0x2020, 0x82, 0x2021, 0x83, 0x2026, 0x84, 0x2014, 0x85, 0x2013, 0x86, 0x0192, 0x87, 0x2044,
            0x88, 0x2039, 0x89, 0x203A, 0x8A, 0x2212, 0x8B, 0x2030, 0x8C, 0x201E, 0x8D, 0x201C, 0x8E, 0x201D, 0x8F, 0x2018,
            0x90, 0x2019, 0x91, 0x201A, 0x92, 0x2122, 0x93, 0xFB01, 0x94, 0xFB02, 0x95, 0x0141, 0x96, 0x0152, 0x97, 0x0160,
            0x98, 0x0178, 0x99, 0x017D, 0x9A, 0x0131, 0x9B, 0x0142, 0x9C, 0x0153, 0x9D, 0x0161, 0x9E, 0x017E, 0x9F, 0,
            0xA0, 0x20AC, 0xAD, 0);

    /// The same object as PDF_DOC.
    ///
    public static final EncodingLookup PDF_DOC_ENCODING = PDF_DOC;

    /// ISO Latin-1: every code is the character of the same value (used for ASCII syntax).
    ///
    public static final EncodingLookup STANDARD = new EncodingLookup("", "ISO-8859-1");

    /// The default text encoding, WinAnsi.
    ///
    public static final EncodingLookup DEFAULT = WIN_ANSI;

    /// The same object as DEFAULT.
    ///
    public static final EncodingLookup defaultEncoding = DEFAULT;

    /// Creates the WinAnsi encoding.
    ///
    public PdfDocEncodings()
    {
        super("/WinAnsiEncoding", "windows-1252");
    }
}
