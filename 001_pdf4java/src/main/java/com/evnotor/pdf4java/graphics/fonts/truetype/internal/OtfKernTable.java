/*
 * Holds the subtables decoded from a font's 'kern' table; the parser stores only horizontal format
 * 0 ones.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The kerning table ('kern').
public class OtfKernTable extends OtfTable
{
    /**
     * Starts as an empty array, so a table with no accepted subtable can still be iterated.
     */
    private OtfKernSubtable[] subtables = new OtfKernSubtable[0];

    public OtfKernSubtable[] getSubtables()
    {
        return subtables;
    }

    public void setSubtables(OtfKernSubtable[] value)
    {
        subtables = value;
    }
}
