package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/// A barcode symbol with its bar pattern: the widths of its elements in modules, bars and spaces
/// alternating, starting with a bar.
public class BarPattern extends BarcodeSymbol
{
    private byte[] widths;

    public BarPattern(char symbol, int value, byte[] widths)
    {
        super(symbol, value);
        this.widths = widths;
    }

    /// Gets the element widths.
    public byte[] getWidths()
    {
        return widths;
    }

    /// Gets the width in modules when every wide element (stored width above 1) is wideRatio
    /// modules wide.
    public double getWidth(double wideRatio)
    {
        double width = 0;
        for (byte w : widths)
            width += w > 1 ? wideRatio : w;
        return width;
    }

    /// Gets the sum of the stored widths.
    public int getTotalWidth()
    {
        int width = 0;
        for (byte w : widths)
            width += w;
        return width;
    }
}
