package com.evnotor.pdf4java.render.contentstream.compositing.raster;

import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.contentstream.PathData;

import java.awt.geom.Path2D;

/// The shape of the path being filled: in user space (build) or in device space (buildTransformed).
public class PathFillState
{
    private final PathBuilder builder = new PathBuilder();
    private final LineBuffer buffer;
    private double scale;
    private Path2D.Double shape;

    public PathFillState(double scale, LineBuffer buffer)
    {
        this.scale = scale;
        this.buffer = buffer;
    }

    LineBuffer getBuffer()
    {
        return buffer;
    }

    public void setScale(double value)
    {
        scale = value;
    }

    /// The device pixels per user unit the shape is built for.
    public double getScale()
    {
        return scale;
    }

    public void build(PathData segments, boolean closeSubpaths, ColorState colors)
    {
        shape = builder.build(segments, null);
    }

    public void buildTransformed(PathData segments, PDFMatrix matrix, boolean closeSubpaths, ColorState colors)
    {
        shape = builder.build(segments, matrix);
    }

    public Path2D.Double getShape()
    {
        return shape;
    }
}
