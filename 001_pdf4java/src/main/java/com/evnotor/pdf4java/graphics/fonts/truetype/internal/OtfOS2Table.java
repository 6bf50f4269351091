/*
 * Keeps the vertical metrics decoded from a font's 'OS/2' table: the typographic ascender,
 * descender and line gap, plus a cap height that the parser either reads or derives.
 */
package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The OS/2 and Windows metrics table ('OS/2').
public class OtfOS2Table extends OtfTable
{
    /**
     * Comes from the table from version 2 on; otherwise it is 70% of sTypoAscender, and loadFont
     * may replace it with the top of the H glyph.
     */
    private short capHeight;

    private short sTypoAscender;

    private short sTypoDescender;

    private short typoLeading;

    public short getCapHeight()
    {
        return capHeight;
    }

    public void setCapHeight(short value)
    {
        capHeight = value;
    }

    public short getSTypoAscender()
    {
        return sTypoAscender;
    }

    public void setSTypoAscender(short value)
    {
        sTypoAscender = value;
    }

    public short getSTypoDescender()
    {
        return sTypoDescender;
    }

    public void setSTypoDescender(short value)
    {
        sTypoDescender = value;
    }

    /// The typographic line gap (sTypoLineGap).
    public short getTypoLeading()
    {
        return typoLeading;
    }

    public void setTypoLeading(short value)
    {
        typoLeading = value;
    }
}
