package com.evnotor.pdf4java.render.renderingsurfaces;

import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// A coverage mask: one value 0..255 per pixel (held as the alpha of the working pixels), 0
/// outside its bounds.
public class MaskRenderingSurface extends PDFRenderingSurface
{
    public MaskRenderingSurface(int x, int y, int width, int height)
    {
        super(x, y, width, height, GRAY8);
    }

    @Override
    protected PDFRenderingSurface newSurface(int x, int y, int width, int height)
    {
        return new MaskRenderingSurface(x, y, width, height);
    }

    public PDFRenderingSurfaceBoundingBox getMaskBounds()
    {
        return bounds;
    }

    public Object getMaskRenderer()
    {
        return getSurfaceRenderer(0);
    }

    /// The value at the device pixel (x, y).
    public int getValue(int x, int y)
    {
        int k = indexOf(x, y);
        return k < 0 ? 0 : pixels[k] >>> 24;
    }

    /// A mask over the box with this mask's values where they meet.
    public MaskRenderingSurface extract(PDFRenderingSurfaceBoundingBox box)
    {
        MaskRenderingSurface m = new MaskRenderingSurface(box.getX1(), box.getY1(), box.getWidth(), box.getHeight());
        for (int y = box.getY1(); y < box.getY2(); y++)
            for (int x = box.getX1(); x < box.getX2(); x++)
                m.pixels[m.indexOf(x, y)] = getValue(x, y) * 0x01010101;
        return m;
    }

    /// A mask widened (or cut) to the box, 0 where this mask does not reach.
    public MaskRenderingSurface expand(PDFRenderingSurfaceBoundingBox box)
    {
        return extract(box);
    }

    /// This mask multiplied by the other, over this mask's bounds.
    public MaskRenderingSurface multiply(MaskRenderingSurface other)
    {
        MaskRenderingSurface m = extract(bounds);
        for (int y = bounds.getY1(); y < bounds.getY2(); y++)
            for (int x = bounds.getX1(); x < bounds.getX2(); x++)
            {
                int k = m.indexOf(x, y);
                m.pixels[k] = ((m.pixels[k] >>> 24) * other.getValue(x, y) + 127) / 255 * 0x01010101;
            }
        return m;
    }

    /// Maps every value through the soft mask's transfer function.
    public void applyTransferFunction(PDFFunction function)
    {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++)
            table[v] = (int) Math.round(Math.max(0, Math.min(1, function.calculate(new double[] { v / 255.0 })[0])) * 255);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = table[pixels[i] >>> 24] * 0x01010101;
    }

    /// Multiplies every value by opacity / 255.
    public void adjust(int opacity)
    {
        adjustAlpha(opacity);
    }
}
