package com.evnotor.pdf4java.flowdocument;

/// Headers and footers of a flow document.
public class PDFFlowDocumentHeadersFooters
{
    public PDFFlowDocumentHeadersFooters()
    {
    }

    /// Header for a page: the first page of the document, or a page at an odd zero-based index.
    public PDFFlowDocumentHeader getHeaderForPage(boolean firstPage, boolean oddPage)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Footer for a page: the first page of the document, or a page at an odd zero-based index.
    public PDFFlowDocumentFooter getFooterForPage(boolean firstPage, boolean oddPage)
    {
        throw new UnsupportedOperationException("gap: flow");
    }
}
