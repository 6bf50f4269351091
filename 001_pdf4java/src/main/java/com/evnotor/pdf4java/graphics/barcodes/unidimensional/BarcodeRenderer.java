package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStringAppearanceOptions;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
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
        barcode.getCanvas().drawRectangle(new PDFBrush(color), x, y, width, height);
    }

    /// Fills the background of the barcode.
    public void fillBackground(double x, double y, double width, double height, PDFColor color)
    {
        fillRect(x, y, width, height, color);
    }

    /// Draws text of width textWidth aligned in the box (x, y, boxWidth, boxHeight).
    public void drawText(String text, PDFFont font, double x, double y, double boxWidth, double boxHeight,
        double textWidth, PDFStringHorizontalAlign horizontalAlign, PDFStringVerticalAlign verticalAlign,
        PDFColor color, PDFPen outline)
    {
        double left = horizontalAlign == PDFStringHorizontalAlign.CENTER ? x + (boxWidth - textWidth) / 2
            : horizontalAlign == PDFStringHorizontalAlign.RIGHT ? x + boxWidth - textWidth : x;
        drawLine(text, font, left, null, y, boxHeight, verticalAlign, color, outline);
    }

    /// Draws text of width textWidth spread over the box (x, y, boxWidth, boxHeight): each
    /// character centred in its equal share of the width.
    public void drawText(String text, PDFFont font, double x, double y, double boxWidth, double boxHeight,
        double textWidth, PDFStringVerticalAlign verticalAlign, PDFColor color, PDFPen outline)
    {
        if (text.isEmpty())
            return;
        double share = boxWidth / text.length();
        double[] xs = new double[text.length()];
        for (int i = 0; i < xs.length; i++)
            xs[i] = x + share * i + (share - font.measureString(text.substring(i, i + 1))) / 2;
        drawLine(text, font, xs[0], xs, y, boxHeight, verticalAlign, color, outline);
    }

    /// Draws one line at the top (capitals) or bottom (descenders) of the box.
    private void drawLine(String text, PDFFont font, double x, double[] xs, double y, double boxHeight,
        PDFStringVerticalAlign verticalAlign, PDFColor color, PDFPen outline)
    {
        PDFStringLayoutOptions layout = new PDFStringLayoutOptions();
        layout.setX(x);
        layout.setXs(xs);
        layout.setY(verticalAlign == PDFStringVerticalAlign.BOTTOM ? y + boxHeight : y);
        layout.setVerticalAlign(verticalAlign);
        barcode.getCanvas().drawString(text, new PDFStringAppearanceOptions(font, outline, new PDFBrush(color)), layout);
    }
}
