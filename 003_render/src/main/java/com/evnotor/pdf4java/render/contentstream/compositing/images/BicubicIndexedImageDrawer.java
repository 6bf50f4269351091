package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 8-bit indices into its palette, bicubic.
public class BicubicIndexedImageDrawer extends ImageDrawer
{
    public BicubicIndexedImageDrawer(PDFVisualImage image, Object decode, ResamplingFilter filter, int opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC, image.getPalette(), opacity);
    }
}
