package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

/// The canvas of a page. A page can have a canvas under its existing content and one over it;
/// a new page has one canvas.
public class PDFPageCanvas extends PDFCanvas
{
    private PDFPage page;
    private boolean underCanvas;
    private boolean overExistingContent;
    /// Bytes at the start of the canvas stream that hold the transform (rewritten on each setup).
    private int headerLength;
    private PDFStandardRectangle box;
    private boolean bracketed;
    private PDFMatrix displayTransform = new PDFMatrix();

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
        this.box = box;
        if (box == null || canvasCosStream.get(PDFCosNames.Filter) != null)
            return;
        // The existing content is kept apart from the canvas: the under canvas restores its state
        // before it, the over canvas restores the state saved before it.
        if (!bracketed && (underCanvas || overExistingContent))
        {
            bracketed = true;
            PDFCosArray contents = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Contents, null);
            PDFCosStream bracket = new PDFCosStream();
            bracket.setInternalStream(new PDFBlockStream());
            PdfStreamWriter.writeAscii(bracket.getInternalStream(), underCanvas ? "Q\n" : "q\n");
            if (underCanvas)
                contents.insert(contents.indexOf(canvasCosStream) + 1, bracket);
            else
                contents.insert(0, bracket);
        }
        PDFBlockStream header = new PDFBlockStream();
        if (underCanvas)
            ContentStreamOperators.saveState(header);
        if (overExistingContent)
            ContentStreamOperators.restoreState(header);
        ContentStreamOperators.writePageRotation(header, box.getLLX(), box.getLLY(), box.getURX(), box.getURY(), page.getRotation());
        String[] tokens = new String(header.toArray(), java.nio.charset.StandardCharsets.US_ASCII).trim().split("\\s+");
        displayTransform = new PDFMatrix();
        for (int i = 6; i < tokens.length; i++)
            if (tokens[i].equals("cm"))
                displayTransform.multiply(new PDFMatrix(Double.parseDouble(tokens[i - 6]), Double.parseDouble(tokens[i - 5]),
                    Double.parseDouble(tokens[i - 4]), Double.parseDouble(tokens[i - 3]), Double.parseDouble(tokens[i - 2]), Double.parseDouble(tokens[i - 1])));
        byte[] content = canvasCosStream.getInternalStream().toArray();
        int newHeaderLength = (int)header.getLength();
        header.write(content, headerLength, content.length - headerLength);
        canvasCosStream.setInternalStream(header);
        headerLength = newHeaderLength;
    }

    /// The transform from display coordinates to the page's default space, as a /Matrix array
    /// (patterns painted on the page use it, so their space is the display space too).
    public PDFCosArray getDisplayTransform()
    {
        PDFMatrix m = displayTransform;
        return new PDFCosArray(new double[] { m.getM11(), m.getM12(), m.getM21(), m.getM22(), m.getTX(), m.getTY() });
    }

    @Override
    public void clearGraphics()
    {
        super.clearGraphics();
        headerLength = 0;
        setupContentTransform(box);
    }
}
