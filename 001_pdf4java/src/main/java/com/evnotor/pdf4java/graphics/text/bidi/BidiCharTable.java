package com.evnotor.pdf4java.graphics.text.bidi;

/// The bidirectional type of each code point.
class BidiCharTable
{
    private BidiCharTable()
    {
    }

    /// Returns the entry of a code point; its low 5 bits are the BidiCharType value.
    static int lookup(int codePoint)
    {
        return Character.getDirectionality(codePoint) & 0x1F;
    }
}
