package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.nio.charset.StandardCharsets;

/// The canvas of a page. A page can have a canvas under its existing content and one over it;
/// a new page has one canvas. The transform is written before the first drawing, so a canvas
/// nothing is drawn on leaves the page's content as it was.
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
        canvasCosStream.setInternalStream(new CanvasStream());
    }

    /// Writes (or rewrites) the transform from display coordinates (top-left origin, y down) to
    /// the PDF coordinates of the box, for the page's rotation.
    public void setupContentTransform(PDFStandardRectangle box)
    {
        this.box = box;
        // An empty canvas gets the transform with its first drawing; a compressed one is closed.
        if (box == null || canvasCosStream.getInternalStream().getLength() == 0 || canvasCosStream.get(PDFCosNames.Filter) != null)
            return;
        byte[] content = canvasCosStream.getInternalStream().toArray();
        int oldHeaderLength = headerLength;
        CanvasStream stream = new CanvasStream();
        canvasCosStream.setInternalStream(stream);
        writeHeader(stream);
        stream.write(content, oldHeaderLength, content.length - oldHeaderLength);
    }

    /// The transform from display coordinates to the page's default space, as a /Matrix array
    /// (patterns painted on the page use it, so their space is the display space too).
    public PDFCosArray getDisplayTransform()
    {
        header();
        PDFMatrix m = displayTransform;
        return new PDFCosArray(new double[] { m.getM11(), m.getM12(), m.getM21(), m.getM22(), m.getTX(), m.getTY() });
    }

    @Override
    public void clearGraphics()
    {
        super.clearGraphics();
        if (!(canvasCosStream.getInternalStream() instanceof CanvasStream))
            canvasCosStream.setInternalStream(new CanvasStream());
    }

    /// Writes the transform at the start of the empty canvas stream. The first time, the
    /// existing content is kept apart from the canvas: the under canvas restores its state before
    /// it, the over canvas restores the state saved before it.
    private void writeHeader(CanvasStream stream)
    {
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
        byte[] bytes = header();
        stream.writing = true;
        stream.write(bytes, 0, bytes.length);
        stream.writing = false;
        headerLength = bytes.length;
    }

    /// Gets the transform operators for the box and the page's rotation (after a restore or save
    /// for a canvas over or under existing content) and sets displayTransform from them.
    private byte[] header()
    {
        PDFBlockStream header = new PDFBlockStream();
        if (underCanvas)
            ContentStreamOperators.saveState(header);
        if (overExistingContent)
            ContentStreamOperators.restoreState(header);
        ContentStreamOperators.writePageRotation(header, box.getLLX(), box.getLLY(), box.getURX(), box.getURY(), page.getRotation());
        byte[] bytes = header.toArray();
        String[] tokens = new String(bytes, StandardCharsets.US_ASCII).trim().split("\\s+");
        displayTransform = new PDFMatrix();
        for (int i = 6; i < tokens.length; i++)
            if (tokens[i].equals("cm"))
                displayTransform.multiply(new PDFMatrix(Double.parseDouble(tokens[i - 6]), Double.parseDouble(tokens[i - 5]),
                    Double.parseDouble(tokens[i - 4]), Double.parseDouble(tokens[i - 3]), Double.parseDouble(tokens[i - 2]), Double.parseDouble(tokens[i - 1])));
        return bytes;
    }

    /// The canvas's data: the first bytes written to it when it is empty are preceded by the
    /// transform.
    private class CanvasStream extends PDFBlockStream
    {
        private boolean writing;

        @Override
        public void write(byte[] buffer, int offset, int count)
        {
            if (getLength() == 0 && count > 0 && !writing && box != null)
                writeHeader(this);
            super.write(buffer, offset, count);
        }

        @Override
        public void writeByte(byte value)
        {
            if (getLength() == 0 && !writing && box != null)
                writeHeader(this);
            super.writeByte(value);
        }
    }
}
