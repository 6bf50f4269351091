package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The horizontal metrics table ('hmtx').
public class OtfHmtxTable extends OtfTable
{
    private int[] advanceWidths;

    private int[] widths;

    /// Advance widths by glyph, in font units.
    public int[] getAdvanceWidths()
    {
        return advanceWidths;
    }

    public void setAdvanceWidths(int[] value)
    {
        advanceWidths = value;
    }

    /// Advance widths by glyph, scaled to 1000 per em.
    public int[] getWidths()
    {
        return widths;
    }

    public void setWidths(int[] value)
    {
        widths = value;
    }
}
