package com.evnotor.pdf4java.core.encodings.internal;

/// Maps characters to MacRomanEncoding codes.
///
public final class MacRomanEncodingLookup
{
    private static final MacRomanEncodingLookup INSTANCE = new MacRomanEncodingLookup();

    private MacRomanEncodingLookup()
    {
    }

    public static MacRomanEncodingLookup getInstance()
    {
        return INSTANCE;
    }

    /// Gets the MacRoman code of c, or -1 when it has none.
    ///
    public int encode(char c)
    {
        String s = String.valueOf(c);
        return PdfDocEncodings.MAC_ROMAN.canEncode(s) ? PdfDocEncodings.MAC_ROMAN.encode(s)[0] & 0xFF : -1;
    }
}
