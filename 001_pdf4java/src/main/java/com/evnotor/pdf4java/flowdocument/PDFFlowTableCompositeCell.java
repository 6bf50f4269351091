package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFCanvas;

import java.util.ArrayList;

/// Table cell holding flow content laid out from top to bottom.
public class PDFFlowTableCompositeCell extends PDFFlowTableCell
{
    private ArrayList<PDFFlowContent> content = new ArrayList<PDFFlowContent>();

    public PDFFlowTableCompositeCell()
    {
    }

    public ArrayList<PDFFlowContent> getContent()
    {
        return content;
    }

    @Override
    boolean isSplittable()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    PDFFlowTableCell copy()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    PDFFlowTableCell copyWithoutContent()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    double computeHeight(double width)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    PDFFlowTableCell[] split(double width, double height)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    void draw(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        throw new UnsupportedOperationException("gap: flow");
    }
}
