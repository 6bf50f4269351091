package com.evnotor.pdf4java.render.contentstream.compositing.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/// The 8-bit coverage raster Java2D fills, kept between paths and grown as needed.
public class LineBuffer
{
    private BufferedImage image;

    public LineBuffer()
    {
    }

    public void reset()
    {
    }

    /// A cleared gray raster of at least width x height, its rows width bytes apart.
    BufferedImage get(int width, int height)
    {
        if (image == null || image.getWidth() != width || image.getHeight() < height)
            image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_BYTE_GRAY);
        else
            java.util.Arrays.fill(((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, width * height, (byte) 0);
        return image;
    }
}
