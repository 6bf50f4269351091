package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 1, 2 or 4-bit indices into an RGBA palette, bilinear.
public class BilinearPaletteImageDrawer extends ImageDrawer
{
    public BilinearPaletteImageDrawer(PDFVisualImage image, Object decode, byte[] palette, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR, palette, opacity);
    }
}
