/*
 * Holds the four quiet-zone widths of a barcode in modules, not points; PDF1DBarcode multiplies
 * each by its scale when it sizes the barcode and places the bars.
 */
package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/// The margins (quiet zones) around a barcode, in modules.
public class PDFBarcodeMargins
{
    /**
     * All four start at 0, so a new barcode has no quiet zone until one is set.
     */
    private double left;
    private double top;
    private double right;
    private double bottom;

    public double getLeft()
    {
        return left;
    }

    public void setLeft(double value)
    {
        left = value;
    }

    public double getTop()
    {
        return top;
    }

    public void setTop(double value)
    {
        top = value;
    }

    public double getRight()
    {
        return right;
    }

    public void setRight(double value)
    {
        right = value;
    }

    public double getBottom()
    {
        return bottom;
    }

    public void setBottom(double value)
    {
        bottom = value;
    }
}
