package com.evnotor.pdf4java.spatial;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// The viewports of a page (/VP): regions with their own measurement scale.
public class PDFViewportCollection
{
    private final PDFCosArray cosViewports;

    public PDFViewportCollection()
    {
        this(new PDFCosArray());
    }

    public PDFViewportCollection(PDFCosArray cosViewports)
    {
        this.cosViewports = cosViewports;
    }

    public PDFCosArray getCosViewports()
    {
        return cosViewports;
    }
}
