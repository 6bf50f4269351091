package com.evnotor.pdf4java.flowdocument;

import java.util.ArrayList;

/// Flow content drawn at the top of the pages of a flow document.
public class PDFFlowDocumentHeader
{
    private ArrayList<PDFFlowContent> content = new ArrayList<PDFFlowContent>();
    private double topMargin;
    private double extendLeft;
    private double extendRight;

    /// The content, laid out from top to bottom.
    public ArrayList<PDFFlowContent> getContent()
    {
        return content;
    }

    /// Distance from the top of the page to the header.
    public double getTopMargin()
    {
        return topMargin;
    }

    public void setTopMargin(double topMargin)
    {
        this.topMargin = topMargin;
    }

    /// Amount by which the header reaches into the left page margin.
    public double getExtendLeft()
    {
        return extendLeft;
    }

    public void setExtendLeft(double extendLeft)
    {
        this.extendLeft = extendLeft;
    }

    /// Amount by which the header reaches into the right page margin.
    public double getExtendRight()
    {
        return extendRight;
    }

    public void setExtendRight(double extendRight)
    {
        this.extendRight = extendRight;
    }
}
