package com.evnotor.pdf4java.render.contentstream.compositing.images;

import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// A 1-bit image in two colours (an RGBA palette of two entries), bicubic.
public class BicubicBlackWhiteImageDrawer extends ImageDrawer
{
    public BicubicBlackWhiteImageDrawer(PDFVisualImage image, Object decode, ResamplingFilter filter, byte[] colors, int opacity)
    {
        super(image, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC, colors, opacity);
    }
}
