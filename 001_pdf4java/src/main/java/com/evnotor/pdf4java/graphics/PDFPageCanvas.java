package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFPage;

/// The canvas of a page. A page can have a canvas under its existing content and one over it;
/// a new page has one canvas.
public class PDFPageCanvas extends PDFCanvas
{
    private PDFPage page;
    private boolean underCanvas;
    private boolean overExistingContent;

    /// Creates a canvas of the page: under its existing content, over it, or (both false) the
    /// canvas of a new page.
    public PDFPageCanvas(PDFPage page, boolean underCanvas, boolean overExistingContent)
    {
        super(page);
        this.page = page;
        this.underCanvas = underCanvas;
        this.overExistingContent = overExistingContent;
    }

    /// Writes (or rewrites) the transform from display coordinates (top-left origin, y down) to
    /// the PDF coordinates of the box, for the page's rotation.
    public void setupContentTransform(PDFStandardRectangle box)
    {
        throw new UnsupportedOperationException("gap: canvas");
    }
}
