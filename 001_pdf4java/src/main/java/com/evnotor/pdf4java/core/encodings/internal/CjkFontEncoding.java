package com.evnotor.pdf4java.core.encodings.internal;

import java.nio.charset.StandardCharsets;

/// The encoding of text shown with a CJK font (two-byte codes of a predefined CMap: the
/// UCS-2 code of each character).
public class CjkFontEncoding extends EncodingLookup
{
    private final boolean vertical;

    /// Creates the encoding for horizontal or vertical writing.
    public CjkFontEncoding(boolean vertical)
    {
        super(vertical ? "/Identity-V" : "/Identity-H");
        this.vertical = vertical;
    }

    @Override
    public boolean isVertical()
    {
        return vertical;
    }

    @Override
    public boolean canEncode(String text)
    {
        // UCS-2 codes: every character of the Basic Multilingual Plane, no surrogate pair
        return text.codePoints().allMatch(Character::isBmpCodePoint);
    }

    @Override
    public byte[] encode(String text)
    {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    @Override
    public char[] getChars(int code)
    {
        return new char[] { (char) code };
    }
}
