package com.evnotor.pdf4java.graphics;

/// Where a page canvas draws relative to the page's existing content.
public enum PDFPageCanvasPosition
{
    UNDER_EXISTING_PAGE_CONTENT, OVER_EXISTING_PAGE_CONTENT
}
