package com.evnotor.pdf4java.flowdocument;

/// Headers and footers of a flow document: a default one, and optionally others for the first
/// page and for the even pages (odd zero-based indices). All are null until set.
public class PDFFlowDocumentHeadersFooters
{
    private PDFFlowDocumentHeader defaultHeader;
    private PDFFlowDocumentHeader firstPageHeader;
    private PDFFlowDocumentHeader evenPagesHeader;
    private PDFFlowDocumentFooter defaultFooter;
    private PDFFlowDocumentFooter firstPageFooter;
    private PDFFlowDocumentFooter evenPagesFooter;

    public PDFFlowDocumentHeadersFooters()
    {
    }

    public void setDefaultHeader(PDFFlowDocumentHeader header)
    {
        this.defaultHeader = header;
    }

    public void setFirstPageHeader(PDFFlowDocumentHeader header)
    {
        this.firstPageHeader = header;
    }

    public void setEvenPagesHeader(PDFFlowDocumentHeader header)
    {
        this.evenPagesHeader = header;
    }

    public void setDefaultFooter(PDFFlowDocumentFooter footer)
    {
        this.defaultFooter = footer;
    }

    public void setFirstPageFooter(PDFFlowDocumentFooter footer)
    {
        this.firstPageFooter = footer;
    }

    public void setEvenPagesFooter(PDFFlowDocumentFooter footer)
    {
        this.evenPagesFooter = footer;
    }

    /// Header for a page: the first page of the document, or a page at an odd zero-based index.
    /// The first-page and even-pages headers win where set; otherwise the default one.
    public PDFFlowDocumentHeader getHeaderForPage(boolean firstPage, boolean oddPage)
    {
        return pick(firstPage ? firstPageHeader : null, oddPage ? evenPagesHeader : null, defaultHeader);
    }

    /// Footer for a page, chosen like the header.
    public PDFFlowDocumentFooter getFooterForPage(boolean firstPage, boolean oddPage)
    {
        return pick(firstPage ? firstPageFooter : null, oddPage ? evenPagesFooter : null, defaultFooter);
    }

    private static <T> T pick(T first, T even, T fallback)
    {
        return first != null ? first : even != null ? even : fallback;
    }
}
