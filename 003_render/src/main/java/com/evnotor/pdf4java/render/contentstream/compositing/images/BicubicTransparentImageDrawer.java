package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGBA image, bicubic; its alpha already holds the mask.
public class BicubicTransparentImageDrawer extends ImageDrawer
{
    public BicubicTransparentImageDrawer(PDFVisualImage image, Object decode, ResamplingFilter filter, byte opacity, ImageDrawer mask)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC, null, opacity);
    }
}
