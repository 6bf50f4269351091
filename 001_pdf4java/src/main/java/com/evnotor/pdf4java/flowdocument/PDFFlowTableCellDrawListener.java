package com.evnotor.pdf4java.flowdocument;

/// Receives each table cell before or after it is drawn.
public interface PDFFlowTableCellDrawListener
{
    void draw(PDFFlowTableContent sender, PDFFlowTableCellDrawEvent e);
}
