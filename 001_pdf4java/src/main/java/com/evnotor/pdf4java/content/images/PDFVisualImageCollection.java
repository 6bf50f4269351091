package com.evnotor.pdf4java.content.images;

import java.util.ArrayList;
import java.util.Collection;

/// A list of images extracted from a page.
public class PDFVisualImageCollection extends ArrayList<PDFVisualImage>
{
    public PDFVisualImageCollection(Collection<? extends PDFVisualImage> items)
    {
        super(items);
    }
}
