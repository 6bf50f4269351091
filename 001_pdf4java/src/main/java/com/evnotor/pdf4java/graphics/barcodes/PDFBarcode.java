package com.evnotor.pdf4java.graphics.barcodes;

import com.evnotor.pdf4java.graphics.PDFCanvas;

/// Base of all barcodes: a symbol drawn on a canvas at a position (its top-left corner, in
/// canvas coordinates). PDFCanvas.drawBarcode sets the position and canvas, then calls render.
public abstract class PDFBarcode
{
    /// The left edge of the barcode.
    protected double originX;
    /// The top edge of the barcode.
    protected double originY;
    private PDFCanvas canvas;

    public double getLeft()
    {
        return originX;
    }

    public void setLeft(double value)
    {
        originX = value;
    }

    public double getTop()
    {
        return originY;
    }

    public void setTop(double value)
    {
        originY = value;
    }

    /// Gets the canvas the barcode is drawn on.
    public PDFCanvas getCanvas()
    {
        return canvas;
    }

    public void setCanvas(PDFCanvas value)
    {
        canvas = value;
    }

    /// Draws the barcode on its canvas at its position.
    public abstract void render();
}
