/*
 * Holds the graphics state values stored with a visual object: the clipping path, the last
 * ExtGState resource name, fill and stroke alpha, the overprint flags and the overprint mode. The
 * fields are independent, with plain accessors and no range checks.
 */
package com.evnotor.pdf4java.content.visualobjects;

/// The parts of the graphics state kept with a visual object.
public class PDFVisualObjectGraphicsState
{
    private PDFPathVisualObject clippingPath;
    private String extGraphicsStateID;
    /**
     * Both alphas start at 1, so a state where no alpha was set reads as fully opaque. The other
     * fields start at null, false or 0.
     */
    private double fillAlpha = 1;
    private double strokeAlpha = 1;
    private boolean fillOverprint;
    private boolean strokeOverprint;
    /**
     * Any int is accepted; no range is enforced here.
     */
    private int overprintMode;

    public PDFVisualObjectGraphicsState()
    {
    }

    /// The innermost clipping path in effect, or null.
    public PDFPathVisualObject getClippingPath()
    {
        return clippingPath;
    }

    public void setClippingPath(PDFPathVisualObject value)
    {
        clippingPath = value;
    }

    /// The resource name of the last ExtGState set.
    public String getExtGraphicsStateID()
    {
        return extGraphicsStateID;
    }

    public void setExtGraphicsStateID(String value)
    {
        extGraphicsStateID = value;
    }

    public double getFillAlpha()
    {
        return fillAlpha;
    }

    public void setFillAlpha(double value)
    {
        fillAlpha = value;
    }

    public double getStrokeAlpha()
    {
        return strokeAlpha;
    }

    public void setStrokeAlpha(double value)
    {
        strokeAlpha = value;
    }

    public boolean isFillOverprint()
    {
        return fillOverprint;
    }

    public void setFillOverprint(boolean value)
    {
        fillOverprint = value;
    }

    public boolean isStrokeOverprint()
    {
        return strokeOverprint;
    }

    public void setStrokeOverprint(boolean value)
    {
        strokeOverprint = value;
    }

    public int getOverprintMode()
    {
        return overprintMode;
    }

    public void setOverprintMode(int value)
    {
        overprintMode = value;
    }
}
