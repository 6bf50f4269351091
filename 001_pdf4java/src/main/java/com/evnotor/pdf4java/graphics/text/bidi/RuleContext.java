/*
 * Holds one isolating run sequence as the BidiRules read it: its characters, how many of them are
 * scanned, its embedding level, and the sos and eos types at its ends.
 */
package com.evnotor.pdf4java.graphics.text.bidi;

/// The isolating run sequence a rule is applied to.
class RuleContext
{
    private BidiChar[] chars;

    /**
     * The rules scan only indexes below this count, so it must not exceed the length of chars.
     */
    private int length;

    /**
     * An even level makes N0 and N2 resolve to L, and an odd level to R.
     */
    private int level;

    private BidiCharType sos;

    private BidiCharType eos;

    BidiChar[] getChars()
    {
        return chars;
    }

    void setChars(BidiChar[] value)
    {
        chars = value;
    }

    int getLength()
    {
        return length;
    }

    void setLength(int value)
    {
        length = value;
    }

    int getLevel()
    {
        return level;
    }

    void setLevel(int value)
    {
        level = value;
    }

    BidiCharType getSos()
    {
        return sos;
    }

    void setSos(BidiCharType value)
    {
        sos = value;
    }

    BidiCharType getEos()
    {
        return eos;
    }

    void setEos(BidiCharType value)
    {
        eos = value;
    }
}
