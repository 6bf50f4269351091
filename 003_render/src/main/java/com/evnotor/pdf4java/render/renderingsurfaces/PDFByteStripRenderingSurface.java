package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of byte pixels in strips of rows; the shading painter has an entry of its own for it.
public abstract class PDFByteStripRenderingSurface extends PDFRenderingSurface
{
    protected PDFByteStripRenderingSurface(int x, int y, int width, int height, int layout)
    {
        super(x, y, width, height, layout);
    }
}
