/*
 * Block surface whose working ARGB pixels become 8-bit gray on conversion, weighting red, green
 * and blue 30:59:11.
 */
package com.evnotor.pdf4java.render.renderingsurfaces;

/// A surface of 8-bit gray values.
public class PDFGray8BlockRenderingSurface extends PDFRenderingSurface
{
    public PDFGray8BlockRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, GRAY8);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        // Derived surfaces stay 8-bit gray blocks.
        return new PDFGray8BlockRenderingSurface(x, y, width, height);
    }
}
