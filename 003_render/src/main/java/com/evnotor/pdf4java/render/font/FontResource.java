package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.encodings.PDFCmap;

/// A font of a page loaded for rendering: its program, how codes map to glyphs, its widths and
/// descriptor values. Widths are in 1/1000 of the font size, as triples first code, last code,
/// width (vertical ones as first, last, w1y, v1x, v1y).
public class FontResource
{
    private int flags;
    private double italicAngle;
    private double ascent;
    private double descent;
    private double capHeight;
    private double xHeight;
    private double missingWidth;
    private boolean embedded;
    private FontHolder font;
    private int[] codeToGid;
    private PDFCmap encodingCmap;
    private PDFCmap toUnicodeCmap;
    private int[] defaultWidths = new int[3];
    private int[] widths;
    private int[] verticalWidths;
    private boolean horizontal = true;

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int value)
    {
        flags = value;
    }

    public void setItalicAngle(double value)
    {
        italicAngle = value;
    }

    public void setAscent(double value)
    {
        ascent = value;
    }

    public void setDescent(double value)
    {
        descent = value;
    }

    public void setCapHeight(double value)
    {
        capHeight = value;
    }

    public void setXHeight(double value)
    {
        xHeight = value;
    }

    public double getMissingWidth()
    {
        return missingWidth;
    }

    public void setMissingWidth(double value)
    {
        missingWidth = value;
    }

    public boolean isEmbedded()
    {
        return embedded;
    }

    public void setEmbedded(boolean value)
    {
        embedded = value;
    }

    public FontHolder getFont()
    {
        return font;
    }

    public void setFont(FontHolder value)
    {
        font = value;
    }

    public FontHolder getFontData()
    {
        return font;
    }

    public FontHolder getFontProgram()
    {
        return font;
    }

    public int[] getCodeToGid()
    {
        return codeToGid;
    }

    public void setCodeToGid(int[] value)
    {
        codeToGid = value;
    }

    public PDFCmap getEncodingCmap()
    {
        return encodingCmap;
    }

    public void setEncodingCmap(PDFCmap value)
    {
        encodingCmap = value;
    }

    public PDFCmap getEncoding()
    {
        return encodingCmap;
    }

    public void setToUnicodeCmap(PDFCmap value)
    {
        toUnicodeCmap = value;
    }

    public int[] getDefaultWidths()
    {
        return defaultWidths;
    }

    public void setDefaultWidths(int[] value)
    {
        defaultWidths = value;
    }

    public int[] getWidths()
    {
        return widths;
    }

    public void setWidths(int[] value)
    {
        widths = value;
    }

    public void setVerticalWidths(int[] value)
    {
        verticalWidths = value;
    }

    public boolean isHorizontal()
    {
        return horizontal;
    }

    public void setHorizontal(boolean value)
    {
        horizontal = value;
    }

    /// The glyph index of a CID (a code for simple fonts): through the code-to-glyph map, through
    /// the CID's Unicode value for a CID font drawn with a substitute program, or the CID itself.
    public int getGlyphIndex(int cid)
    {
        if (codeToGid != null)
            return cid >= 0 && cid < codeToGid.length ? codeToGid[cid] : 0;
        String text = !embedded && toUnicodeCmap != null ? toUnicodeCmap.getUnicode(cid) : null;
        return text != null && !text.isEmpty() ? font.getProgram().getGlyphId(text.codePointAt(0)) : cid;
    }

    /// Puts the width of the CID into out[2].
    public void getMetrics(int cid, double[] out)
    {
        out[2] = defaultWidths[2];
        for (int i = 0; widths != null && i + 2 < widths.length; i += 3)
            if (cid >= widths[i] && cid <= widths[i + 1])
            {
                out[2] = widths[i + 2];
                return;
            }
    }

    public void getGlyphWidth(int code, double[] out)
    {
        getMetrics(code, out);
    }

    /// Puts the vertical advance (w1y) of the CID into out[2] and its origin (v1x, v1y) into
    /// out[3] and out[4]; without an entry they are -1000, half the width and 880.
    public void getVerticalMetrics(int cid, double[] out)
    {
        getMetrics(cid, out);
        out[3] = out[2] / 2;
        out[4] = 880;
        out[2] = -1000;
        for (int i = 0; verticalWidths != null && i + 4 < verticalWidths.length; i += 5)
            if (cid >= verticalWidths[i] && cid <= verticalWidths[i + 1])
            {
                out[2] = verticalWidths[i + 2];
                out[3] = verticalWidths[i + 3];
                out[4] = verticalWidths[i + 4];
                return;
            }
    }
}
