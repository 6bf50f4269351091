package com.evnotor.pdf4java.graphics;

/// An affine matrix [m11 m12 m21 m22 tx ty], as in PDF: a point (x, y) maps to
/// (x*m11 + y*m21 + tx, x*m12 + y*m22 + ty).
/// multiply, translate, scale and rotate prepend: the new matrix is applied to points first,
/// as the cm operator does with the CTM. multiply(m, true) appends instead.
public class PDFMatrix
{
    private double m11;
    private double m12;
    private double m21;
    private double m22;
    private double tx;
    private double ty;

    /// Creates the identity matrix.
    public PDFMatrix()
    {
        this(1, 0, 0, 1, 0, 0);
    }

    /// Creates a matrix from its six elements.
    public PDFMatrix(double m11, double m12, double m21, double m22, double tx, double ty)
    {
        this.m11 = m11;
        this.m12 = m12;
        this.m21 = m21;
        this.m22 = m22;
        this.tx = tx;
        this.ty = ty;
    }

    /// Creates a matrix from the first six values of the array.
    public PDFMatrix(double[] values)
    {
        this(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /// Creates a copy of the given matrix.
    public PDFMatrix(PDFMatrix matrix)
    {
        updateFrom(matrix);
    }

    /// Copies the elements of the given matrix into this one.
    public void updateFrom(PDFMatrix matrix)
    {
        m11 = matrix.m11;
        m12 = matrix.m12;
        m21 = matrix.m21;
        m22 = matrix.m22;
        tx = matrix.tx;
        ty = matrix.ty;
    }

    public double getM11()
    {
        return m11;
    }

    public void setM11(double value)
    {
        m11 = value;
    }

    public double getM12()
    {
        return m12;
    }

    public void setM12(double value)
    {
        m12 = value;
    }

    public double getM21()
    {
        return m21;
    }

    public void setM21(double value)
    {
        m21 = value;
    }

    public double getM22()
    {
        return m22;
    }

    public void setM22(double value)
    {
        m22 = value;
    }

    public double getTX()
    {
        return tx;
    }

    public void setTX(double value)
    {
        tx = value;
    }

    public double getTY()
    {
        return ty;
    }

    public void setTY(double value)
    {
        ty = value;
    }

    /// A translation matrix.
    public static PDFMatrix translatedMatrix(double dx, double dy)
    {
        return new PDFMatrix(1, 0, 0, 1, dx, dy);
    }

    /// A scaling matrix.
    public static PDFMatrix scaledMatrix(double sx, double sy)
    {
        return new PDFMatrix(sx, 0, 0, sy, 0, 0);
    }

    /// A rotation matrix; the angle is in degrees.
    public static PDFMatrix rotatedMatrix(double degrees)
    {
        double radians = degrees * Math.PI / 180.0;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Exact values for right angles, so page rotations do not pick up rounding noise.
        if (degrees % 90 == 0)
        {
            cos = Math.rint(cos);
            sin = Math.rint(sin);
        }
        return new PDFMatrix(cos, sin, -sin, cos, 0, 0);
    }

    /// this := matrix x this (matrix is applied first).
    public void multiply(PDFMatrix matrix)
    {
        multiply(matrix, false);
    }

    /// append false: this := matrix x this; append true: this := this x matrix.
    public void multiply(PDFMatrix matrix, boolean append)
    {
        PDFMatrix a = append ? this : matrix;
        PDFMatrix b = append ? matrix : this;
        double n11 = a.m11 * b.m11 + a.m12 * b.m21;
        double n12 = a.m11 * b.m12 + a.m12 * b.m22;
        double n21 = a.m21 * b.m11 + a.m22 * b.m21;
        double n22 = a.m21 * b.m12 + a.m22 * b.m22;
        double ntx = a.tx * b.m11 + a.ty * b.m21 + b.tx;
        double nty = a.tx * b.m12 + a.ty * b.m22 + b.ty;
        m11 = n11;
        m12 = n12;
        m21 = n21;
        m22 = n22;
        tx = ntx;
        ty = nty;
    }

    /// Prepends a translation.
    public void translate(double dx, double dy)
    {
        multiply(translatedMatrix(dx, dy));
    }

    /// Prepends a scaling.
    public void scale(double sx, double sy)
    {
        multiply(scaledMatrix(sx, sy));
    }

    /// Prepends a rotation by the angle in degrees.
    public void rotate(double degrees)
    {
        multiply(rotatedMatrix(degrees));
    }

    /// Inverts this matrix; a singular matrix is left unchanged.
    public void invert()
    {
        double det = m11 * m22 - m12 * m21;
        if (det == 0)
            return;
        double n11 = m22 / det;
        double n12 = -m12 / det;
        double n21 = -m21 / det;
        double n22 = m11 / det;
        double ntx = -(tx * n11 + ty * n21);
        double nty = -(tx * n12 + ty * n22);
        m11 = n11;
        m12 = n12;
        m21 = n21;
        m22 = n22;
        tx = ntx;
        ty = nty;
    }

    /// True for the identity matrix.
    public boolean isIdentity()
    {
        return m11 == 1 && m12 == 0 && m21 == 0 && m22 == 1 && tx == 0 && ty == 0;
    }

    /// True when the axes stay put: a scaling, with no rotation or skew (m12 = m21 = 0).
    public boolean isScaled()
    {
        return m12 == 0 && m21 == 0;
    }

    /// True when the axes are swapped: a rotation by 90 or 270 degrees (m11 = m22 = 0).
    public boolean is90Rotated()
    {
        return m11 == 0 && m22 == 0 && m12 != 0 && m21 != 0;
    }

    /// The factor by which the matrix scales areas, as a length: sqrt(|det|).
    public double getExpansion()
    {
        return Math.sqrt(Math.abs(m11 * m22 - m12 * m21));
    }

    /// The lengths of the transformed unit vectors of x and y.
    public PDFPoint getScaleFactor()
    {
        return new PDFPoint(Math.sqrt(m11 * m11 + m12 * m12), Math.sqrt(m21 * m21 + m22 * m22));
    }

    /// The angle of the transformed x axis, in degrees.
    public double getRotationAngle()
    {
        return Math.atan2(m12, m11) * 180.0 / Math.PI;
    }

    /// Transforms the point into a new point.
    public PDFPoint transformPoint(PDFPoint point)
    {
        return new PDFPoint(point.getX() * m11 + point.getY() * m21 + tx,
            point.getX() * m12 + point.getY() * m22 + ty);
    }

    /// Transforms (x, y) into result[offset], result[offset + 1].
    public void transformPoint(double x, double y, double[] result, int offset)
    {
        result[offset] = x * m11 + y * m21 + tx;
        result[offset + 1] = x * m12 + y * m22 + ty;
    }

    /// Transforms the points in place.
    public void transformPoints(PDFPoint[] points)
    {
        for (PDFPoint p : points)
        {
            double x = p.getX();
            double y = p.getY();
            p.setX(x * m11 + y * m21 + tx);
            p.setY(x * m12 + y * m22 + ty);
        }
    }

    /// Transforms the points in place by the inverse of this matrix.
    public void inverseTransformPoints(PDFPoint[] points)
    {
        PDFMatrix inverse = new PDFMatrix(this);
        inverse.invert();
        inverse.transformPoints(points);
    }

    /// The bounding box [minX minY maxX maxY] of the transformed rectangle (x1,y1)-(x2,y2).
    public double[] transformRectangle(double x1, double y1, double x2, double y2)
    {
        double[] p = new double[8];
        transformPoint(x1, y1, p, 0);
        transformPoint(x2, y1, p, 2);
        transformPoint(x2, y2, p, 4);
        transformPoint(x1, y2, p, 6);
        double[] box = new double[] { p[0], p[1], p[0], p[1] };
        for (int i = 2; i < 8; i += 2)
        {
            box[0] = Math.min(box[0], p[i]);
            box[1] = Math.min(box[1], p[i + 1]);
            box[2] = Math.max(box[2], p[i]);
            box[3] = Math.max(box[3], p[i + 1]);
        }
        return box;
    }
}
