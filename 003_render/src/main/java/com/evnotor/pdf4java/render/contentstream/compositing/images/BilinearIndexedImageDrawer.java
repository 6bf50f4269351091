package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 8-bit indices into its palette, bilinear.
public class BilinearIndexedImageDrawer extends ImageDrawer
{
    public BilinearIndexedImageDrawer(PDFVisualImage image, Object decode, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR, image.getPalette(), opacity);
    }
}
