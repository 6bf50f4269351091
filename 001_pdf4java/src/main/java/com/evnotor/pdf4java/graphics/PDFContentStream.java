package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.Stream;

/// Writes raw content stream operators into a canvas's stream.
public class PDFContentStream
{
    private PDFCanvas canvas;

    /// Creates a writer for the canvas's content stream.
    public PDFContentStream(PDFCanvas canvas)
    {
        this.canvas = canvas;
    }

    private Stream getStream()
    {
        return canvas.getCanvasCosStream().getInternalStream();
    }

    /// Writes "r g b rg" (components 0..1).
    public void setRgbFillColor(double r, double g, double b)
    {
        PdfStreamWriter.writeReals(getStream(), r, g, b);
        PdfStreamWriter.writeAscii(getStream(), "rg\n");
    }

    /// Writes "a b c d e f cm".
    public void concatenateMatrix(double a, double b, double c, double d, double e, double f)
    {
        PdfStreamWriter.writeReals(getStream(), a, b, c, d, e, f);
        PdfStreamWriter.writeAscii(getStream(), "cm\n");
    }

    /// Writes the bytes as they are.
    public void writeBytes(byte[] data)
    {
        getStream().write(data, 0, data.length);
    }
}
