package com.evnotor.pdf4java.flowdocument;

/// Receives each page of a flow document once no more content goes on it.
public interface PDFFlowDocumentCompletePageListener
{
    void completePage(PDFFlowDocument sender, PDFFlowDocumentPageEvent e);
}
