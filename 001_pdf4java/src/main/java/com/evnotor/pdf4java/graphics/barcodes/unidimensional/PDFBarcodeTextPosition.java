package com.evnotor.pdf4java.graphics.barcodes.unidimensional;

/// Where the human-readable text of a barcode is drawn: above or below the bars, or inside the
/// bar area (the bars are shortened to make room).
public enum PDFBarcodeTextPosition
{
    NONE, TOP, BOTTOM, TOP_EMBEDDED, BOTTOM_EMBEDDED
}
