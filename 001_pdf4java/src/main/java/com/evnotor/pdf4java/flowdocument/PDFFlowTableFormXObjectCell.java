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
        copyLayout(cell);
        this.inheritHorizontalAlign = false;
        this.inheritVerticalAlign = false;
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

    /// The form keeps its size, scaled down to the width inside the margins and borders when wider.
    @Override
    double computeHeight(double width)
    {
        return innerMargins.getTop() + innerMargins.getBottom() + half(getCellTopBorder()) + half(getCellBottomBorder())
            + (content != null ? content.getHeight() * scale(width) : 0);
    }

    private double scale(double width)
    {
        double inside = innerWidth(width);
        return content.getWidth() > inside ? inside / content.getWidth() : 1;
    }

    @Override
    PDFFlowTableCell[] split(double width, double height)
    {
        return splitWhole(width, height);
    }

    @Override
    void draw(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        drawBackground(canvas, level, x, y, width, height);
        drawBorders(canvas, getCellTopBorder(), getCellRightBorder(), getCellBottomBorder(), getCellLeftBorder(), x, y, width, height);
        if (content == null)
        {
            return;
        }
        double w = content.getWidth() * scale(width);
        double h = content.getHeight() * scale(width);
        double left = x + innerMargins.getLeft() + half(getCellLeftBorder());
        double right = x + width - innerMargins.getRight() - half(getCellRightBorder());
        double top = y + innerMargins.getTop() + half(getCellTopBorder());
        double bottom = y + height - innerMargins.getBottom() - half(getCellBottomBorder());
        canvas.drawFormXObject(content, align(getActualHorizontalAlign(level), left, right, w), align(getActualVerticalAlign(level), top, bottom, h), w, h);
    }
}
