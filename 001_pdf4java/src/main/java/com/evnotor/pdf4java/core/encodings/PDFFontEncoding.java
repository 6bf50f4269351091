package com.evnotor.pdf4java.core.encodings;

/// The encoding of a font's cmap subtable, by its platform and encoding IDs.
public enum PDFFontEncoding
{
    /// Platform 0.
    UNICODE,
    /// Platform 1, encoding 0.
    MACINTOSH_ROMAN,
    /// Platform 3, encoding 0: codes of a symbol font (0xF000-0xF0FF).
    MICROSOFT_SYMBOL,
    /// Platform 3, encoding 1 or 10.
    MICROSOFT_UNICODE,
    /// Any other.
    OTHER;

    /// The encoding of the platform and encoding IDs.
    public static PDFFontEncoding fromIDs(int platformID, int encodingID)
    {
        if (platformID == 0)
            return UNICODE;
        if (platformID == 1 && encodingID == 0)
            return MACINTOSH_ROMAN;
        if (platformID == 3 && encodingID == 0)
            return MICROSOFT_SYMBOL;
        return platformID == 3 && (encodingID == 1 || encodingID == 10) ? MICROSOFT_UNICODE : OTHER;
    }
}
