package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;

/// Event data for a page the flow document has just created or inserted.
public class PDFFlowDocumentCreatePageEvent extends PDFFlowDocumentPageEvent
{
    private PDFFlowPageDefaults pageDefaults;

    public PDFFlowDocumentCreatePageEvent(PDFPage page, PDFFlowPageDefaults pageDefaults)
    {
        super(page);
        this.pageDefaults = pageDefaults;
    }

    /// Defaults used for the new page; null for an inserted fixed page.
    public PDFFlowPageDefaults getPageDefaults()
    {
        return pageDefaults;
    }
}
