package com.evnotor.pdf4java.flowdocument;

/// Receives each piece of flow content before or after it is drawn.
public interface PDFFlowContentDrawListener
{
    void draw(PDFFlowDocument sender, PDFFlowContentDrawEvent e);
}
