package com.evnotor.pdf4java.core.encodings.internal;

/// The encoding of text shown with a CJK font (two-byte codes of a predefined CMap).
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
        throw new UnsupportedOperationException("gap: fonts");
    }

    @Override
    public byte[] encode(String text)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }

    @Override
    public char[] getChars(int code)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
