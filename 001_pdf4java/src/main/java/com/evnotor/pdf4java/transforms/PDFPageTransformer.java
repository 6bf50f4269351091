package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFPage;

import java.util.HashSet;

/// Applies page transforms to a page.
public class PDFPageTransformer
{
    private final PDFPage page;

    public PDFPageTransformer(PDFPage page)
    {
        this.page = page;
    }

    public void applyTransform(PDFPageTransform transform)
    {
        transform.page = page;
        transform.container = page;
        transform.contentStreamContainer = page;
        transform.run(new HashSet<>());
        // The page canvas writes its next colours in full: those it had written may be changed.
        if (page.getCanvas() != null)
        {
            page.getCanvas().getActiveGraphicsState().setStrokeColorSpace(null);
            page.getCanvas().getActiveGraphicsState().setFillColorSpace(null);
        }
    }
}
