package com.evnotor.pdf4java.graphics.text.normalization;

/// Packs a composition (base, combining mark, result) into one int: the base in the top 11
/// bits, the mark as an offset from U+0300 in the next 7 bits, the result in the low 14 bits.
/// Bases from U+0400 on give negative ints, so packed keys compare unsigned.
class KeyPacker
{
    private KeyPacker()
    {
    }

    static int pack(int base, int mark, int result)
    {
        return (base << 21) | ((mark - 0x300) << 14) | result;
    }
}
