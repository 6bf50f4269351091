package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image of 8-bit indices into its palette, nearest neighbour.
public class NearestIndexedImageDrawer extends ImageDrawer
{
    public NearestIndexedImageDrawer(PDFVisualImage image, Object decode, int opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, image.getPalette(), opacity);
    }
}
