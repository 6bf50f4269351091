package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.content.text.PDFTextGlyph;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;

import java.util.ArrayList;

/// Turns the bytes of a shown string into character codes and Unicode text for one font.
public class FontDecoder
{
    private final PDFCosDictionary fontDictionary;
    private final PDFCmapFactory cmapFactory;

    /// Creates a decoder of the given font; the CMap factory may be null.
    public FontDecoder(PDFCosDictionary fontDictionary, PDFCmapFactory cmapFactory)
    {
        this.fontDictionary = fontDictionary;
        this.cmapFactory = cmapFactory;
    }

    /// One glyph per character code, with code, code length and text.
    public ArrayList<PDFTextGlyph> decodeGlyphs(byte[] data)
    {
        throw new UnsupportedOperationException("gap: extraction");
    }

    /// Same as decodeGlyphs.
    public ArrayList<PDFTextGlyph> decode(byte[] data)
    {
        return decodeGlyphs(data);
    }

    /// The Unicode text of the given bytes.
    public String decodeText(byte[] data)
    {
        throw new UnsupportedOperationException("gap: extraction");
    }

    /// The encoding of the font, used to get glyph widths.
    public EncodingLookup getEncoding()
    {
        throw new UnsupportedOperationException("gap: extraction");
    }
}
