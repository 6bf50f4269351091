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

    /// The page goes into the flow as it is: not writeable, without the flow document's header and footer.
    public PDFFlowPageContent(PDFPage page)
    {
        this(page, false);
    }

    public PDFFlowPageContent(PDFPage page, boolean writeable)
    {
        this.page = page;
        this.writeable = writeable;
    }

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

    public void setEnableFlowDocumentHeader(boolean enableFlowDocumentHeader)
    {
        this.enableFlowDocumentHeader = enableFlowDocumentHeader;
    }

    public void setEnableFlowDocumentFooter(boolean enableFlowDocumentFooter)
    {
        this.enableFlowDocumentFooter = enableFlowDocumentFooter;
    }

    @Override
    void resetLayout()
    {
    }

    /// The flow document inserts the page itself; as flow content it takes no room.
    @Override
    int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        contentHeight[0] = 0;
        return 1;
    }

    @Override
    void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
    }

    @Override
    PDFFlowContent[] splitAt(double availWidth, double availHeight)
    {
        return new PDFFlowContent[] { this, null };
    }

    @Override
    void appendStructure(PDFStructureElement parent)
    {
    }
}
