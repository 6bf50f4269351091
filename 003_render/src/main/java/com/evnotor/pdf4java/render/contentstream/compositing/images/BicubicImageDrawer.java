/*
 * Gives ImageDrawer bicubic interpolation and no palette, so toImage reads direct gray, RGB or
 * RGBA bytes per pixel.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGB image, bicubic.
public class BicubicImageDrawer extends ImageDrawer
{
    public BicubicImageDrawer(PDFVisualImage image, Object decode, ResamplingFilter filter, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC, null, opacity);
    }
}
