/*
 * Surface whose working pixels become a non-premultiplied TYPE_INT_ARGB image on conversion.
 */
package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of ARGB ints (alpha in the top byte).
public class PDFArgbIntBlockRenderingSurface extends PDFRenderingSurface
{
    /**
     * Public constructor, placed at the device origin.
     */
    public PDFArgbIntBlockRenderingSurface(int width, int height)
    {
        super(0, 0, width, height, ARGB);
    }

    /**
     * Any device position, used by newSurface.
     */
    PDFArgbIntBlockRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, ARGB);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        // Keeps derived surfaces ARGB.
        return new PDFArgbIntBlockRenderingSurface(x, y, width, height);
    }
}
