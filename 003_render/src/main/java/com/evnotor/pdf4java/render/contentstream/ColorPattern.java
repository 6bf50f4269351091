package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;

/// A pattern in use: a shading, or a tiling cell (BBox, steps, matrix) with the tile surface it
/// was drawn into and, for an uncoloured cell, the colour it is painted in.
public class ColorPattern
{
    private Shading shading;
    private PDFMatrix matrix = new PDFMatrix();
    private double[] bbox;
    private double xStep;
    private double yStep;
    private PDFRenderingSurface tile;
    private int color;

    public Shading getShading()
    {
        return shading;
    }

    public void setShading(Shading value)
    {
        shading = value;
    }

    /// Maps pattern space to the default space of the page.
    public PDFMatrix getMatrix()
    {
        return matrix;
    }

    public void setMatrix(PDFMatrix value)
    {
        matrix = value;
    }

    public double[] getBBox()
    {
        return bbox;
    }

    public void setBBox(double[] value)
    {
        bbox = value;
    }

    public double[] getBounds()
    {
        return bbox;
    }

    /// The BBox cut to the part that the page rectangle covers, in pattern space.
    public double[] getClippedBBox(PDFStandardRectangle page)
    {
        PDFMatrix inverse = new PDFMatrix(matrix);
        inverse.invert();
        double[] r = inverse.transformRectangle(page.getLLX(), page.getLLY(), page.getURX(), page.getURY());
        return new double[] { Math.max(bbox[0], r[0]), Math.max(bbox[1], r[1]), Math.min(bbox[2], r[2]), Math.min(bbox[3], r[3]) };
    }

    public double getXStep()
    {
        return xStep;
    }

    public void setXStep(double value)
    {
        xStep = value;
    }

    public double getYStep()
    {
        return yStep;
    }

    public void setYStep(double value)
    {
        yStep = value;
    }

    public PDFRenderingSurface getTile()
    {
        return tile;
    }

    public void setTile(PDFRenderingSurface value)
    {
        tile = value;
    }

    public PDFRenderingSurface getSurface()
    {
        return tile;
    }

    /// Sets the ARGB colour an uncoloured cell is painted in.
    public void setColor(int argb)
    {
        color = argb;
    }

    /// The colour an uncoloured cell is painted in, 0 for a coloured one.
    public int getOpaqueColor()
    {
        return color;
    }
}
