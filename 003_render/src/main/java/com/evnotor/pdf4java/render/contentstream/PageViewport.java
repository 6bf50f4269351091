package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.render.compositing.ContentRenderer;

/// The view a page is rendered into: its transformation gives the page matrix.
public class PageViewport
{
    private final ContentRenderer transformation;

    public PageViewport(ContentRenderer transformation)
    {
        this.transformation = transformation;
    }

    public ContentRenderer getTransformation()
    {
        return transformation;
    }
}
