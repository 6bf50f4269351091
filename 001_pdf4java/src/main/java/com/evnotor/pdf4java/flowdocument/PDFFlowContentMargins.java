package com.evnotor.pdf4java.flowdocument;

/// Left, top, right and bottom margins of a flow content or a table cell, in points.
public class PDFFlowContentMargins
{
    private double left;
    private double top;
    private double right;
    private double bottom;

    /// All four margins set to the same value.
    public PDFFlowContentMargins(double margin)
    {
        this.left = margin;
        this.top = margin;
        this.right = margin;
        this.bottom = margin;
    }

    /// Copy of the given margins.
    public PDFFlowContentMargins(PDFFlowContentMargins margins)
    {
        this.left = margins.left;
        this.top = margins.top;
        this.right = margins.right;
        this.bottom = margins.bottom;
    }

    public double getLeft()
    {
        return left;
    }

    public void setLeft(double left)
    {
        this.left = left;
    }

    public double getTop()
    {
        return top;
    }

    public void setTop(double top)
    {
        this.top = top;
    }

    public double getRight()
    {
        return right;
    }

    public void setRight(double right)
    {
        this.right = right;
    }

    public double getBottom()
    {
        return bottom;
    }

    public void setBottom(double bottom)
    {
        this.bottom = bottom;
    }
}
