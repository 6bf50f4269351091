/*
 * Passes bilinear interpolation and no palette to ImageDrawer, which then reads gray, RGB or RGBA
 * bytes per pixel.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGB image, bilinear.
public class BilinearImageDrawer extends ImageDrawer
{
    public BilinearImageDrawer(PDFVisualImage image, Object decode, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR, null, opacity);
    }
}
