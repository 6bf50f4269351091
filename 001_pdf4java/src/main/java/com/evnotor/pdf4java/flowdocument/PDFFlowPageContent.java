package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// A fixed page inserted into the flow; flow content may continue on it when it is writeable.
public class PDFFlowPageContent extends PDFFlowContent
{
    private PDFPage page;
    private boolean writeable;
    private boolean enableFlowDocumentHeader;
    private boolean enableFlowDocumentFooter;

    public PDFPage getPage()
    {
        return page;
    }

    /// Whether flow content may be written on the page.
    public boolean isWriteable()
    {
        return writeable;
    }

    /// Whether the flow document's header is drawn on the page.
    public boolean getEnableFlowDocumentHeader()
    {
        return enableFlowDocumentHeader;
    }

    /// Whether the flow document's footer is drawn on the page.
    public boolean getEnableFlowDocumentFooter()
    {
        return enableFlowDocumentFooter;
    }

    @Override
    void resetLayout()
    {
    }

    @Override
    int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    PDFFlowContent[] splitAt(double availWidth, double availHeight)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    void appendStructure(PDFStructureElement parent)
    {
        throw new UnsupportedOperationException("gap: flow");
    }
}
