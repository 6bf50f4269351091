package com.evnotor.pdf4java.render.renderingsurfaces.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// A decoded image, as a picture or as a stencil mask painted in the fill colour.
public class ImagePattern
{
    private final PDFVisualImage image;
    private final boolean isMask;

    public ImagePattern(PDFVisualImage image, boolean isMask)
    {
        this.image = image;
        this.isMask = isMask;
    }

    public PDFVisualImage getVisualImage()
    {
        return image;
    }

    public boolean isMask()
    {
        return isMask;
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }
}
