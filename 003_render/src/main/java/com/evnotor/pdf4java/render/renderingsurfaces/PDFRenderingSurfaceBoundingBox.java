package com.evnotor.pdf4java.render.renderingsurfaces;

/// A rectangle of whole pixels: x1, y1 included, x2, y2 excluded.
public class PDFRenderingSurfaceBoundingBox
{
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public PDFRenderingSurfaceBoundingBox()
    {
    }

    /// The pixels a rectangle in device space touches: its corners are rounded outwards (values
    /// within a millionth of a whole pixel count as whole).
    public PDFRenderingSurfaceBoundingBox(double x1, double y1, double x2, double y2)
    {
        this.x1 = (int) Math.floor(Math.min(x1, x2) + 1e-6);
        this.y1 = (int) Math.floor(Math.min(y1, y2) + 1e-6);
        this.x2 = (int) Math.ceil(Math.max(x1, x2) - 1e-6);
        this.y2 = (int) Math.ceil(Math.max(y1, y2) - 1e-6);
    }

    public PDFRenderingSurfaceBoundingBox(PDFRenderingSurfaceBoundingBox source)
    {
        this(source.x1, source.y1, source.x2, source.y2);
    }

    /// The common part of two boxes; an empty box (size 0) when they do not meet.
    public static PDFRenderingSurfaceBoundingBox intersect(PDFRenderingSurfaceBoundingBox a, PDFRenderingSurfaceBoundingBox b)
    {
        PDFRenderingSurfaceBoundingBox r = new PDFRenderingSurfaceBoundingBox();
        r.x1 = Math.max(a.x1, b.x1);
        r.y1 = Math.max(a.y1, b.y1);
        r.x2 = Math.max(r.x1, Math.min(a.x2, b.x2));
        r.y2 = Math.max(r.y1, Math.min(a.y2, b.y2));
        return r;
    }

    public int getX1()
    {
        return x1;
    }

    public void setX1(int value)
    {
        x1 = value;
    }

    public int getY1()
    {
        return y1;
    }

    public void setY1(int value)
    {
        y1 = value;
    }

    public int getX2()
    {
        return x2;
    }

    public void setX2(int value)
    {
        x2 = value;
    }

    public int getY2()
    {
        return y2;
    }

    public void setY2(int value)
    {
        y2 = value;
    }

    public int getWidth()
    {
        return Math.max(0, x2 - x1);
    }

    public int getHeight()
    {
        return Math.max(0, y2 - y1);
    }
}
