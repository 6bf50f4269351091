/*
 * Keeps the ascender and descender decoded from a font's 'hhea' table, as signed 16-bit font
 * units.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The horizontal header table ('hhea').
public class OtfHheaTable extends OtfTable
{
    private short ascender;

    /**
     * Signed, so a value below the baseline stays negative.
     */
    private short descender;

    public short getAscender()
    {
        return ascender;
    }

    public void setAscender(short value)
    {
        ascender = value;
    }

    public short getDescender()
    {
        return descender;
    }

    public void setDescender(short value)
    {
        descender = value;
    }
}
