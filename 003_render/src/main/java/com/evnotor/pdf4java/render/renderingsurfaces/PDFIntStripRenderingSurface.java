package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of int pixels in strips of rows; the shading painter has an entry of its own for it.
public abstract class PDFIntStripRenderingSurface extends PDFRenderingSurface
{
    protected PDFIntStripRenderingSurface(int x, int y, int width, int height, int layout)
    {
        super(x, y, width, height, layout);
    }
}
