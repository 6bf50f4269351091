/*
 * Strip surface whose working pixels become 8-bit gray on conversion, and which the shading
 * painter's strip entry handles.
 */
package com.evnotor.pdf4java.render.renderingsurfaces;

/// A strip surface of 8-bit gray values.
public class PDFGray8StripRenderingSurface extends PDFByteStripRenderingSurface
{
    public PDFGray8StripRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, GRAY8);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        // Derived surfaces stay 8-bit gray strips.
        return new PDFGray8StripRenderingSurface(x, y, width, height);
    }
}
