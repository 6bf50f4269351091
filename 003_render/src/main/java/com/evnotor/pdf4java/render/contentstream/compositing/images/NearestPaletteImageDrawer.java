package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 1, 2 or 4-bit indices into an RGBA palette, nearest neighbour.
public class NearestPaletteImageDrawer extends ImageDrawer
{
    public NearestPaletteImageDrawer(PDFVisualImage image, Object decode, byte[] palette, int opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, palette, opacity);
    }
}
