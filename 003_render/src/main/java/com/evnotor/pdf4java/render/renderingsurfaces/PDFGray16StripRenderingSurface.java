/*
 * Strip surface whose working pixels become 16-bit gray on conversion, and which the shading
 * painter's strip entry handles.
 */
package com.evnotor.pdf4java.render.renderingsurfaces;

/// A strip surface of 16-bit gray values.
public class PDFGray16StripRenderingSurface extends PDFByteStripRenderingSurface
{
    public PDFGray16StripRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, GRAY16);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        // Derived surfaces stay 16-bit gray strips.
        return new PDFGray16StripRenderingSurface(x, y, width, height);
    }
}
