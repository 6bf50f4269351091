package com.evnotor.pdf4java.render.contentstream;

/// One segment of a Path, linked to the next: its type (1 move, 2 line, 3 curve with two control
/// points, 4 curve whose first control point is the current point, 5 curve whose second control
/// point is its end, 6 close) and its points.
public class PathData
{
    private byte type;
    private double[] points;
    private PathData next;

    public PathData()
    {
    }

    /// A copy of the segment alone, not linked.
    public PathData(PathData source)
    {
        type = source.type;
        points = source.points != null ? source.points.clone() : null;
    }

    public byte getType()
    {
        return type;
    }

    public void setType(byte value)
    {
        type = value;
    }

    public void setOperator(byte value)
    {
        type = value;
    }

    public double[] getPoints()
    {
        return points;
    }

    public void setCoordinates(double[] value)
    {
        points = value;
    }

    public void setOperands(double[] value)
    {
        points = value;
    }

    public PathData getNext()
    {
        return next;
    }

    public void setNext(PathData value)
    {
        next = value;
    }
}
