package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFFormXObject;

/// Table cell holding one form XObject. Like the image cell, the form is never divided.
public class PDFFlowTableFormXObjectCell extends PDFFlowTableCell
{
    private PDFFormXObject content;

    public PDFFlowTableFormXObjectCell(PDFFormXObject content)
    {
        this.content = content;
    }

    /// The form and structure element are shared with the source, while margins and borders
    /// become new objects. Alignment inheritance is switched off, as in the image cell.
    public PDFFlowTableFormXObjectCell(PDFFlowTableFormXObjectCell cell)
    {
        this.content = cell.content;
        this.background = cell.getBackground();
        this.innerMargins = new PDFFlowContentMargins(cell.getInnerMargins());
        if (cell.getBorders() != null)
        {
            this.borders = new PDFFlowContentBorders(cell.getBorders());
            this.borderSource = cell.getBorderSource();
        }
        this.horizontalAlign = cell.getHorizontalAlign();
        this.inheritHorizontalAlign = false;
        this.verticalAlign = cell.getVerticalAlign();
        this.inheritVerticalAlign = false;
        this.colSpan = cell.getColSpan();
        this.rowSpan = cell.getRowSpan();
        this.structureElement = cell.getStructureElement();
    }

    public PDFFormXObject getContent()
    {
        return content;
    }

    public void setContent(PDFFormXObject content)
    {
        this.content = content;
    }

    @Override
    boolean isSplittable()
    {
        return false;
    }

    @Override
    PDFFlowTableCell copy()
    {
        return new PDFFlowTableFormXObjectCell(this);
    }

    @Override
    PDFFlowTableCell copyWithoutContent()
    {
        PDFFlowTableFormXObjectCell cell = new PDFFlowTableFormXObjectCell(this);
        cell.content = null;
        return cell;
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
