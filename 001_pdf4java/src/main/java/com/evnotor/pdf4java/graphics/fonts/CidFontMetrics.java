package com.evnotor.pdf4java.graphics.fonts;

import com.evnotor.pdf4java.core.encodings.internal.EncodingLookup;

import java.util.HashMap;

/// Metrics of a composite (Type0) font: widths by CID with a default width, and optional
/// vertical metrics.
public class CidFontMetrics extends PDFFontMetrics
{
    private double defaultWidth = 1000.0;

    private EncodingLookup encoding;

    private HashMap<Integer, Double> widths = new HashMap<Integer, Double>();

    private HashMap<Integer, double[]> verticalMetrics;

    public CidFontMetrics(String fontName, double ascent, double descent, double leading, double capHeight, double xHeight, double stemV, double stemH, double averageWidth, double maxWidth, double[] fontBBox)
    {
        super(fontName, ascent, descent, leading, capHeight, xHeight, stemV, stemH, averageWidth, maxWidth, fontBBox, false);
    }

    public void setDefaultWidth(double value)
    {
        defaultWidth = value;
    }

    public void setEncoding(EncodingLookup value)
    {
        encoding = value;
    }

    /// Returns the widths by CID (W array).
    public HashMap<Integer, Double> getWidths()
    {
        return widths;
    }

    public void setVerticalMetrics(HashMap<Integer, double[]> value)
    {
        verticalMetrics = value;
    }

    @Override
    public boolean getHasVMetrics()
    {
        return verticalMetrics != null;
    }

    @Override
    public int getCharWidth(int charCode)
    {
        Double width = widths.get(getCid(charCode));
        return (int) Math.round(width != null ? width : defaultWidth);
    }

    @Override
    public double[] getCharVMetrics(int charCode)
    {
        // w1y, vx, vy of /W2; the default (/DW2 [880 -1000]) puts the origin at half the width
        double[] metrics = verticalMetrics != null ? verticalMetrics.get(getCid(charCode)) : null;
        return metrics != null ? metrics : new double[] {-1000, getCharWidth(charCode) / 2.0, 880};
    }

    /// The CID of a code: the encoding gives it as its one character, else the code is the CID.
    private int getCid(int charCode)
    {
        char[] cid = encoding != null ? encoding.getChars(charCode) : null;
        return cid != null && cid.length == 1 ? cid[0] : charCode;
    }
}
