package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFMatrix;

import java.awt.geom.Path2D;

/// A path as a linked list of segments (PathData), in the space of the content that built it.
public class Path
{
    private PathData firstSegment;
    private PathData lastSegment;
    /// The number of coordinates and of segments, kept by addSegment (and by whoever relinks).
    int coordinateCount;
    int segmentCount;
    private Path2D.Double shape;

    public Path()
    {
    }

    public Path(PathData first)
    {
        addSegment(first);
    }

    /// A deep copy: the copy's segments can change without touching the source's.
    public Path(Path source)
    {
        append(source);
    }

    public PathData getFirstSegment()
    {
        return firstSegment;
    }

    public void setFirstSegment(PathData value)
    {
        firstSegment = value;
    }

    public PathData getLastSegment()
    {
        return lastSegment;
    }

    public void setLastSegment(PathData value)
    {
        lastSegment = value;
    }

    public void addSegment(PathData segment)
    {
        if (firstSegment == null)
            firstSegment = segment;
        else
            lastSegment.setNext(segment);
        lastSegment = segment;
        segmentCount++;
        coordinateCount += segment.getPoints() != null ? segment.getPoints().length : 0;
        shape = null;
    }

    /// Drops the Java2D form built by getShape, after the segments changed in place.
    public void invalidate()
    {
        shape = null;
    }

    public void moveTo(double x, double y)
    {
        add(1, x, y);
    }

    public void lineTo(double x, double y)
    {
        add(2, x, y);
    }

    public void closePath()
    {
        add(6);
    }

    private void add(int type, double... points)
    {
        PathData segment = new PathData();
        segment.setType((byte) type);
        segment.setCoordinates(points);
        addSegment(segment);
    }

    public PathData getSegments()
    {
        return firstSegment;
    }

    /// Closes the last subpath, unless it is closed.
    public void close()
    {
        if (lastSegment != null && lastSegment.getType() != 6)
            closePath();
    }

    /// Applies the linear part of the matrix (not its translation) to every point.
    public void transform(PDFMatrix m)
    {
        for (PathData s = firstSegment; s != null; s = s.getNext())
        {
            double[] p = s.getPoints();
            for (int i = 0; p != null && i + 1 < p.length; i += 2)
            {
                double x = p[i];
                p[i] = x * m.getM11() + p[i + 1] * m.getM21();
                p[i + 1] = x * m.getM12() + p[i + 1] * m.getM22();
            }
        }
        shape = null;
    }

    public void translate(double dx, double dy)
    {
        for (PathData s = firstSegment; s != null; s = s.getNext())
        {
            double[] p = s.getPoints();
            for (int i = 0; p != null && i + 1 < p.length; i += 2)
            {
                p[i] += dx;
                p[i + 1] += dy;
            }
        }
        shape = null;
    }

    /// Adds copies of the other path's segments at the end.
    public void append(Path other)
    {
        for (PathData s = other.firstSegment; s != null; s = s.getNext())
            addSegment(new PathData(s));
    }

    /// Ends the building of the path: its Java2D form is made afresh on next use.
    public void complete()
    {
        shape = null;
    }

    /// The path in Java2D form, built once until the segments change.
    public Path2D.Double getShape()
    {
        if (shape == null)
            shape = toShape(firstSegment, null);
        return shape;
    }

    /// The segments in Java2D form, each point mapped through the matrix when one is given.
    public static Path2D.Double toShape(PathData segments, PDFMatrix m)
    {
        Path2D.Double p = new Path2D.Double();
        double[] c = new double[6];
        double cx = 0, cy = 0;
        boolean open = false;
        for (PathData s = segments; s != null; s = s.getNext())
        {
            double[] q = s.getPoints();
            int type = s.getType();
            if (type == 6)
            {
                if (open)
                    p.closePath();
                continue;
            }
            int n = type == 3 ? 6 : type == 4 || type == 5 ? 4 : 2;
            if (q == null || q.length < n)
                continue;
            for (int i = 0; i < n; i += 2)
            {
                c[i] = m == null ? q[i] : q[i] * m.getM11() + q[i + 1] * m.getM21() + m.getTX();
                c[i + 1] = m == null ? q[i + 1] : q[i] * m.getM12() + q[i + 1] * m.getM22() + m.getTY();
            }
            if (type == 1 || !open)
            {
                // a subpath begins with a move; a drawing segment without one starts at (0,0)
                if (type != 1)
                    p.moveTo(cx, cy);
                else
                {
                    p.moveTo(c[0], c[1]);
                    cx = c[0];
                    cy = c[1];
                    open = true;
                    continue;
                }
                open = true;
            }
            if (type == 2)
                p.lineTo(c[0], c[1]);
            else if (type == 3)
                p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            else if (type == 4)
                p.curveTo(p.getCurrentPoint().getX(), p.getCurrentPoint().getY(), c[0], c[1], c[2], c[3]);
            else if (type == 5)
                p.curveTo(c[0], c[1], c[2], c[3], c[2], c[3]);
        }
        return p;
    }
}
