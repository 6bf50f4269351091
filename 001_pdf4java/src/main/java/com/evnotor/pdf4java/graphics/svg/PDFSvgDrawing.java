package com.evnotor.pdf4java.graphics.svg;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFFormXObject;

/// An SVG drawing as a form XObject. The SVG is read from its stream and drawn into the form
/// the first time the drawing is used (PDFCanvas.drawFormXObject renders it when needed).
public class PDFSvgDrawing extends PDFFormXObject
{
    private Stream svgStream;
    private boolean rendered;

    /// Creates a drawing from an SVG document.
    public PDFSvgDrawing(Stream svgStream)
    {
        super(0, 0);
        this.svgStream = svgStream;
    }

    /// True once the SVG has been drawn into the form.
    public boolean isRendered()
    {
        return rendered;
    }

    /// Reads the SVG and draws it into the form, setting the form's size.
    public void renderSvgDrawing()
    {
        throw new UnsupportedOperationException("gap: svg");
    }
}
