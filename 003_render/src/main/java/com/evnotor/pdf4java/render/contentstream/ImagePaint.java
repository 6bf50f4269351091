/*
 * Wraps one ImagePattern as the data of an image or stencil draw operation.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.render.renderingsurfaces.images.ImagePattern;

/// An image to be painted.
public class ImagePaint
{
    private final ImagePattern pattern;

    public ImagePaint(ImagePattern pattern)
    {
        this.pattern = pattern;
    }

    public ImagePattern getPattern()
    {
        return pattern;
    }
}
