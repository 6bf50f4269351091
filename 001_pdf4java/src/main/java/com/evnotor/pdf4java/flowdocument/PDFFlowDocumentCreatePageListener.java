package com.evnotor.pdf4java.flowdocument;

/// Receives the pages a flow document creates or inserts.
public interface PDFFlowDocumentCreatePageListener
{
    void createPage(PDFFlowDocument sender, PDFFlowDocumentCreatePageEvent e);
}
