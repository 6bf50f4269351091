package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 1, 2 or 4-bit indices into an RGBA palette, bicubic.
public class BicubicPaletteImageDrawer extends ImageDrawer
{
    public BicubicPaletteImageDrawer(PDFVisualImage image, Object decode, ResamplingFilter filter, byte[] palette, int opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC, palette, opacity);
    }
}
