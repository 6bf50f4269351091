package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;

/// Event data for a piece of flow content drawn on a page.
public class PDFFlowContentDrawEvent
{
    private PDFPage page;
    private PDFFlowContent content;
    private PDFDisplayRectangle contentBounds;
    private PDFDisplayRectangle outerBounds;
    private PDFDisplayRectangle innerBounds;

    public PDFFlowContentDrawEvent(PDFPage page, PDFFlowContent content)
    {
        this.page = page;
        this.content = content;
    }

    public PDFPage getPage()
    {
        return page;
    }

    public PDFFlowContent getContent()
    {
        return content;
    }

    /// Area of the content itself.
    public PDFDisplayRectangle getContentBounds()
    {
        return contentBounds;
    }

    public void setContentBounds(PDFDisplayRectangle contentBounds)
    {
        this.contentBounds = contentBounds;
    }

    /// Box including the outer margins.
    public PDFDisplayRectangle getOuterBounds()
    {
        return outerBounds;
    }

    public void setOuterBounds(PDFDisplayRectangle outerBounds)
    {
        this.outerBounds = outerBounds;
    }

    /// Box inside the outer margins.
    public PDFDisplayRectangle getInnerBounds()
    {
        return innerBounds;
    }

    public void setInnerBounds(PDFDisplayRectangle innerBounds)
    {
        this.innerBounds = innerBounds;
    }
}
