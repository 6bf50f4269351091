package com.evnotor.pdf4java.render.contentstream.compositing.raster;

import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.contentstream.StrokeStyle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/// Turns a shape into anti-aliased coverage (one byte per pixel) within the clip bounds; Java2D
/// fills and strokes it.
public class ScanlineRasterizer
{
    /// The pixels the shape touches within the clip bounds (maxima included).
    public final Extent extent = new Extent();
    private double clipX1, clipY1, clipX2, clipY2;
    private Path2D.Double shape;
    private LineBuffer buffer = new LineBuffer();

    public ScanlineRasterizer(EdgeCollector edges)
    {
    }

    public void reset()
    {
        shape = null;
        extent.valid = false;
    }

    public void setClipBounds(double x1, double y1, double x2, double y2)
    {
        clipX1 = x1;
        clipY1 = y1;
        clipX2 = x2;
        clipY2 = y2;
    }

    /// Takes the shape of the fill state as it is (in device space).
    public void rasterize(PathFillState fill, int flags)
    {
        setShape(fill, fill.getShape());
    }

    /// Takes the shape of the fill state (in user space) through the matrix, stroked with the style
    /// when it is given (at least one device pixel wide).
    public void rasterizeWithStyle(PathFillState fill, StrokeStyle style, PDFMatrix matrix, double scale, boolean closed, boolean isolated)
    {
        Shape s = fill.getShape();
        if (style != null)
            s = style.toStroke(1 / Math.max(matrix.getExpansion(), 1e-9)).createStrokedShape(s);
        setShape(fill, new Path2D.Double(s, new AffineTransform(matrix.getM11(), matrix.getM12(), matrix.getM21(),
                matrix.getM22(), matrix.getTX(), matrix.getTY())));
    }

    private void setShape(PathFillState fill, Path2D.Double s)
    {
        shape = s;
        buffer = fill.getBuffer();
        Rectangle2D b = s.getBounds2D();
        extent.minX = (int) Math.max(Math.floor(b.getMinX()), clipX1);
        extent.minY = (int) Math.max(Math.floor(b.getMinY()), clipY1);
        extent.maxX = (int) Math.min(Math.ceil(b.getMaxX()), clipX2) - 1;
        extent.maxY = (int) Math.min(Math.ceil(b.getMaxY()), clipY2) - 1;
        extent.valid = !b.isEmpty() && extent.maxX >= extent.minX && extent.maxY >= extent.minY;
    }

    public void setFillMode(PDFFillMode mode)
    {
        if (shape != null)
            shape.setWindingRule(mode == PDFFillMode.EVEN_ODD ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    }

    /// The coverage of the extent, row by row (rows extent-width bytes apart).
    public byte[] getCoverage()
    {
        int w = extent.maxX - extent.minX + 1;
        int h = extent.maxY - extent.minY + 1;
        BufferedImage image = buffer.get(w, h);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(Color.WHITE);
        g.translate(-extent.minX, -extent.minY);
        g.fill(shape);
        g.dispose();
        return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    /// A range of pixels, maxima included.
    public static class Extent
    {
        public int minX;
        public int minY;
        public int maxX;
        public int maxY;
        private boolean valid;

        public boolean isValid()
        {
            return valid;
        }
    }
}
