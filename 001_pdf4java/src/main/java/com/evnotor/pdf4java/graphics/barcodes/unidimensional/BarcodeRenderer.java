package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringVerticalAlign;
import com.evnotor.pdf4java.graphics.barcodes.PDFBarcode;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;

/// Draws the parts of a barcode (bars, background, text) on the barcode's canvas.
public class BarcodeRenderer
{
    private PDFBarcode barcode;

    /// Creates a renderer that draws on the canvas of the barcode.
    public BarcodeRenderer(PDFBarcode barcode)
    {
        this.barcode = barcode;
    }

    /// Fills a bar.
    public void fillRect(double x, double y, double width, double height, PDFColor color)
    {
        throw new UnsupportedOperationException("gap: barcodes");
    }

    /// Fills the background of the barcode.
    public void fillBackground(double x, double y, double width, double height, PDFColor color)
    {
        throw new UnsupportedOperationException("gap: barcodes");
    }

    /// Draws text of width textWidth aligned in the box (x, y, boxWidth, boxHeight).
    public void drawText(String text, PDFFont font, double x, double y, double boxWidth, double boxHeight,
        double textWidth, PDFStringHorizontalAlign horizontalAlign, PDFStringVerticalAlign verticalAlign,
        PDFColor color, PDFPen outline)
    {
        throw new UnsupportedOperationException("gap: barcodes");
    }

    /// Draws text of width textWidth spread over the box (x, y, boxWidth, boxHeight).
    public void drawText(String text, PDFFont font, double x, double y, double boxWidth, double boxHeight,
        double textWidth, PDFStringVerticalAlign verticalAlign, PDFColor color, PDFPen outline)
    {
        throw new UnsupportedOperationException("gap: barcodes");
    }
}
