/*
 * Pairs a painted image with the container it was drawn from; getType reports IMAGE so callers can
 * tell it from other visual objects.
 */
package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;

/// An image painted on a page.
public class PDFImageVisualObject extends PDFVisualObject
{
    /**
     * Set once in the constructor; getImage returns this same object.
     */
    private final PDFVisualImage image;

    public PDFImageVisualObject(PDFVisualImage image, PDFContentStreamContainer contentStreamContainer)
    {
        super(contentStreamContainer);
        this.image = image;
    }

    @Override
    public PDFVisualObjectType getType()
    {
        return PDFVisualObjectType.IMAGE;
    }

    public PDFVisualImage getImage()
    {
        return image;
    }
}
