package com.evnotor.pdf4java.flowdocument;

/// Size, rotation and margins of the pages a flow document creates.
/// A new object describes a Letter page (612 x 792 points) with 72-point margins.
public class PDFFlowPageDefaults
{
    private double width = 612;
    private double height = 792;
    private int rotation;
    private PDFFlowContentMargins margins = new PDFFlowContentMargins(72);

    public PDFFlowPageDefaults()
    {
    }

    /// Copy of the given defaults; the margins become a new object.
    public PDFFlowPageDefaults(PDFFlowPageDefaults pageDefaults)
    {
        this.width = pageDefaults.width;
        this.height = pageDefaults.height;
        this.rotation = pageDefaults.rotation;
        this.margins = new PDFFlowContentMargins(pageDefaults.margins);
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double width)
    {
        this.width = width;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double height)
    {
        this.height = height;
    }

    public int getRotation()
    {
        return rotation;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public PDFFlowContentMargins getMargins()
    {
        return margins;
    }
}
