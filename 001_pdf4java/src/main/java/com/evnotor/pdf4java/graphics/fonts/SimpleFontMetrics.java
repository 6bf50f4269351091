package com.evnotor.pdf4java.graphics.fonts;

/// Metrics of a simple (single-byte) font: one width per character code.
public class SimpleFontMetrics extends PDFFontMetrics
{
    private int[] widths;

    public SimpleFontMetrics(String fontName, double ascent, double descent, double leading, double capHeight, double xHeight, double stemV, double stemH, double averageWidth, double maxWidth, double[] fontBBox, boolean type3)
    {
        super(fontName, ascent, descent, leading, capHeight, xHeight, stemV, stemH, averageWidth, maxWidth, fontBBox, type3);
    }

    /// Returns the widths by character code, in 1/1000 em.
    public int[] getWidths()
    {
        return widths;
    }

    public void setWidths(int[] value)
    {
        widths = value;
    }

    /// Returns the width of a character code, 0 when the code has none.
    @Override
    public int getCharWidth(int charCode)
    {
        if (widths == null || charCode < 0 || charCode >= widths.length)
        {
            return 0;
        }
        return widths[charCode];
    }
}
