/*
 * Block surface whose working ARGB pixels become 16-bit gray on conversion, with gray × 257 so 255
 * maps to 65535.
 */
package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of 16-bit gray values.
public class PDFGray16BlockRenderingSurface extends PDFRenderingSurface
{
    public PDFGray16BlockRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, GRAY16);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        // Derived surfaces stay 16-bit gray blocks.
        return new PDFGray16BlockRenderingSurface(x, y, width, height);
    }
}
