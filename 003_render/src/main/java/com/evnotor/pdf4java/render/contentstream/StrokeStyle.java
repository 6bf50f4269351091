/*
 * Copies the line settings of a graphics state when constructed, cloning the dash array, and turns
 * them into a Java2D BasicStroke on request; the rasterizer passes a minimum width so a zero-width
 * line still shows.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;

import java.awt.BasicStroke;

/// The line parameters of a stroke, taken from a graphics state, in user space units.
public class StrokeStyle
{
    private final double width;
    private final PDFLineCap cap;
    private final PDFLineJoin join;
    private final double miterLimit;
    private final double[] dashPattern;
    private final double dashPhase;

    public StrokeStyle(PDFGraphicsState gs)
    {
        width = gs.getLineWidth();
        cap = gs.getLineCap();
        join = gs.getLineJoin();
        miterLimit = gs.getMiterLimit();
        dashPattern = gs.getDashPattern() != null ? gs.getDashPattern().clone() : null;
        dashPhase = gs.getDashPhase();
    }

    public double getWidth()
    {
        return width;
    }

    /// The Java2D stroke, at least minWidth wide (a width of 0 draws the thinnest line).
    public BasicStroke toStroke(double minWidth)
    {
        float[] dash = null;
        double total = 0;
        for (int i = 0; dashPattern != null && i < dashPattern.length; i++)
            total += dashPattern[i];
        // An empty, missing or all-zero pattern leaves dash null and draws a solid line, since
        // BasicStroke refuses dash arrays whose lengths are all zero.
        if (total > 0)
        {
            dash = new float[dashPattern.length];
            for (int i = 0; i < dash.length; i++)
                dash[i] = (float) Math.max(dashPattern[i], 0);
        }
        int c = cap == PDFLineCap.ROUND ? BasicStroke.CAP_ROUND : cap == PDFLineCap.SQUARE ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
        int j = join == PDFLineJoin.ROUND ? BasicStroke.JOIN_ROUND : join == PDFLineJoin.BEVEL ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
        // BasicStroke needs a miter limit of at least 1; width 0 with minWidth 0.5 gives a
        // 0.5-wide stroke.
        return new BasicStroke((float) Math.max(width, minWidth), c, j, (float) Math.max(1, miterLimit), dash, (float) dashPhase);
    }
}
