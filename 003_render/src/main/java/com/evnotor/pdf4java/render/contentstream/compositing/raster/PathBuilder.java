package com.evnotor.pdf4java.render.contentstream.compositing.raster;

import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.contentstream.Path;
import com.evnotor.pdf4java.render.contentstream.PathData;

import java.awt.geom.Path2D;

/// Turns path segments into the Java2D shape the rasterizer fills.
public class PathBuilder
{
    private Path2D.Double shape;

    public PathBuilder()
    {
    }

    public void reset()
    {
        shape = null;
    }

    /// Builds the shape of the segments, mapped through the matrix when one is given.
    public Path2D.Double build(PathData segments, PDFMatrix matrix)
    {
        shape = Path.toShape(segments, matrix);
        return shape;
    }

    public Path2D.Double getShape()
    {
        return shape;
    }
}
