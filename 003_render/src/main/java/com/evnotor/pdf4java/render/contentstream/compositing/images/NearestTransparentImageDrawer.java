/*
 * Hands ImageDrawer nearest-neighbour interpolation and no palette; at four bytes per pixel,
 * toImage takes the fourth byte as alpha.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGBA image, nearest neighbour.
public class NearestTransparentImageDrawer extends ImageDrawer
{
    public NearestTransparentImageDrawer(PDFVisualImage image, Object decode, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, null, opacity);
    }
}
