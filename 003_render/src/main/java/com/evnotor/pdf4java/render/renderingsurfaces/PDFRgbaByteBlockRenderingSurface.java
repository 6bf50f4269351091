package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of RGBA bytes.
public class PDFRgbaByteBlockRenderingSurface extends PDFRenderingSurface
{
    public PDFRgbaByteBlockRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, RGBA);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        return new PDFRgbaByteBlockRenderingSurface(x, y, width, height);
    }

    /// The surface in 16-bit gray, at the same place.
    public PDFRenderingSurface convertToGray16Surface()
    {
        return toGray(new PDFGray16BlockRenderingSurface(bounds.getX1(), bounds.getY1(), getWidth(), getHeight()));
    }
}
