package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGBA image, bilinear; its alpha already holds the mask.
public class BilinearTransparentImageDrawer extends ImageDrawer
{
    public BilinearTransparentImageDrawer(PDFVisualImage image, Object decode, byte opacity, ImageDrawer mask)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR, null, opacity);
    }
}
