package com.evnotor.pdf4java.core.internal.text;

/// Hexadecimal digit helpers.
///
public final class HexUtils
{
    private HexUtils()
    {
    }

    /// Gets whether c is 0-9, a-f or A-F.
    ///
    public static boolean isHexDigit(int c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /// Gets the value of hex digit c, or -1.
    ///
    public static int hexValue(int c)
    {
        return Character.digit(c, 16);
    }
}
