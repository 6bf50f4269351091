/*
 * Holds the values decoded from a font's 'head' table: the em size used to scale glyph metrics,
 * the font bounding box and the style bits, as filled in by OtfStreamParser.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The font header table ('head').
public class OtfHeadTable extends OtfTable
{
    /**
     * Read as an unsigned 16-bit value; hmtx widths are divided by it to reach 1000 per em.
     */
    private int unitsPerEm;

    /**
     * The bounding box fields are signed 16-bit font units, read from bytes 36 to 42 of the table.
     */
    private short xMin;

    private short yMin;

    private short xMax;

    private short yMax;

    /**
     * Read unsigned from byte 44; SystemFontLocator compares its two low bits with a wanted style.
     */
    private int macStyle;

    /// Design units per em.
    public int getUnitsPerEm()
    {
        return unitsPerEm;
    }

    public void setUnitsPerEm(int value)
    {
        unitsPerEm = value;
    }

    public short getXMin()
    {
        return xMin;
    }

    public void setXMin(short value)
    {
        xMin = value;
    }

    public short getYMin()
    {
        return yMin;
    }

    public void setYMin(short value)
    {
        yMin = value;
    }

    public short getXMax()
    {
        return xMax;
    }

    public void setXMax(short value)
    {
        xMax = value;
    }

    public short getYMax()
    {
        return yMax;
    }

    public void setYMax(short value)
    {
        yMax = value;
    }

    /// Style bits: 1 bold, 2 italic.
    public int getMacStyle()
    {
        return macStyle;
    }

    public void setMacStyle(int value)
    {
        macStyle = value;
    }
}
