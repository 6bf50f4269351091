package com.evnotor.pdf4java.render;

/// Which optional content is drawn: all of it, or what is visible for viewing, printing or
/// exporting by the document's optional content configuration.
public enum PDFLayerRenderTarget
{
    ALL_CONTENT,
    VIEW,
    PRINT,
    EXPORT
}
