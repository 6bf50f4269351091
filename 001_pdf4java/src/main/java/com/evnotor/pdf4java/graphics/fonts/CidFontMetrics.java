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
        throw new UnsupportedOperationException("gap: extraction");
    }

    @Override
    public double[] getCharVMetrics(int charCode)
    {
        throw new UnsupportedOperationException("gap: extraction");
    }
}
