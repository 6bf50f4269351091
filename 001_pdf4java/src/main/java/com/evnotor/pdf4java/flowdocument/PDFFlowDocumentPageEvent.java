package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;

/// Event data for a page of a flow document, passed to complete-page listeners.
public class PDFFlowDocumentPageEvent
{
    private PDFPage page;

    public PDFFlowDocumentPageEvent(PDFPage page)
    {
        this.page = page;
    }

    /// The page the event is about.
    public PDFPage getPage()
    {
        return page;
    }
}
