package com.evnotor.pdf4java.flowdocument;

import java.util.ArrayList;

/// Flow content drawn at the bottom of the pages of a flow document.
public class PDFFlowDocumentFooter
{
    private ArrayList<PDFFlowContent> content = new ArrayList<PDFFlowContent>();
    private double bottomMargin;
    private double extendLeft;
    private double extendRight;

    /// The content, laid out from top to bottom.
    public ArrayList<PDFFlowContent> getContent()
    {
        return content;
    }

    /// Distance from the bottom of the page to the footer.
    public double getBottomMargin()
    {
        return bottomMargin;
    }

    public void setBottomMargin(double bottomMargin)
    {
        this.bottomMargin = bottomMargin;
    }

    /// Amount by which the footer reaches into the left page margin.
    public double getExtendLeft()
    {
        return extendLeft;
    }

    public void setExtendLeft(double extendLeft)
    {
        this.extendLeft = extendLeft;
    }

    /// Amount by which the footer reaches into the right page margin.
    public double getExtendRight()
    {
        return extendRight;
    }

    public void setExtendRight(double extendRight)
    {
        this.extendRight = extendRight;
    }
}
