package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Formatted text laid out in the flow and split across pages by lines.
public class PDFFlowTextContent extends PDFFlowContent
{
    protected PDFFormattedContent content;

    public PDFFlowTextContent(PDFFormattedContent content)
    {
        this.content = content;
    }

    @Override
    void resetLayout()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    PDFFlowContent[] splitAt(double availWidth, double availHeight)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    @Override
    void appendStructure(PDFStructureElement parent)
    {
        throw new UnsupportedOperationException("gap: flow");
    }
}
