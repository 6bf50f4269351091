package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

/// A path in canvas coordinates, kept as path construction operators that the canvas writes
/// before painting or clipping.
public class PDFPath
{
    private PDFBlockStream stream = new PDFBlockStream();

    /// Creates an empty path.
    public PDFPath()
    {
    }

    /// Gets the path construction operators.
    public PDFBlockStream getStream()
    {
        return stream;
    }

    /// Adds an arc of the ellipse in the box (x, y, width, height), traversed from its end to its
    /// start; connect continues the current subpath (which must end at the arc's end) instead of
    /// starting a new one.
    public void addArc(double x, double y, double width, double height, double startAngle, double sweepAngle,
        boolean connect)
    {
        ContentStreamOperators.arcCurves(stream, x, y, width, height, startAngle, sweepAngle, 0, connect);
    }

    /// Adds a rectangle as a closed subpath.
    public void addRectangle(double x, double y, double width, double height)
    {
        ContentStreamOperators.rotatedRectangle(stream, x, y, width, height, 0);
    }

    /// Adds a rectangle with rounded corners of radii rx, ry.
    public void addRoundRectangle(double x, double y, double width, double height, double rx, double ry)
    {
        ContentStreamOperators.roundedRectangle(stream, x, y, width, height, 2 * rx, 2 * ry, 0);
    }

    /// Starts a new subpath at (x, y).
    public void moveTo(double x, double y)
    {
        ContentStreamOperators.moveTo(stream, x, y);
    }

    /// Adds a line from the current point to (x, y).
    public void lineTo(double x, double y)
    {
        ContentStreamOperators.lineTo(stream, x, y);
    }

    /// Adds a Bézier curve from the current point to (x3, y3) with control points (x1, y1), (x2, y2).
    public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        ContentStreamOperators.curveTo(stream, x1, y1, x2, y2, x3, y3);
    }

    /// Adds the ellipse in the box (x, y, width, height) as a closed subpath.
    public void addEllipse(double x, double y, double width, double height)
    {
        ContentStreamOperators.ellipse(stream, x, y, width, height, 0);
        closeSubpath();
    }

    /// Closes the current subpath.
    public void closeSubpath()
    {
        ContentStreamOperators.closePath(stream);
    }
}
