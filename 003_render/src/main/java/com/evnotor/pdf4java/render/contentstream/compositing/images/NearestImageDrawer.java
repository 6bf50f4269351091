/*
 * Passes nearest-neighbour interpolation and no palette to ImageDrawer, so each device pixel takes
 * one gray, RGB or RGBA sample.
 */
package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An RGB image, nearest neighbour.
public class NearestImageDrawer extends ImageDrawer
{
    public NearestImageDrawer(PDFVisualImage image, Object decode, byte opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, null, opacity);
    }
}
