package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// Table cell holding text.
public class PDFFlowTableStringCell extends PDFFlowTableCell
{
    private String content;
    private PDFFont font;
    private PDFBrush color;
    private boolean multiline;
    private boolean forceLongWordsWrap;
    private PDFTextDirection textDirection;

    /// Cell with empty text.
    public PDFFlowTableStringCell()
    {
        this("");
    }

    public PDFFlowTableStringCell(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public PDFFont getFont()
    {
        return font;
    }

    public void setFont(PDFFont font)
    {
        this.font = font;
    }

    /// Brush the text is drawn with.
    public PDFBrush getColor()
    {
        return color;
    }

    public void setColor(PDFBrush color)
    {
        this.color = color;
    }

    /// Whether the text wraps onto several lines.
    public boolean isMultiline()
    {
        return multiline;
    }

    public void setMultiline(boolean multiline)
    {
        this.multiline = multiline;
    }

    /// Whether words longer than the cell width are broken.
    public boolean getForceLongWordsWrap()
    {
        return forceLongWordsWrap;
    }

    public void setForceLongWordsWrap(boolean forceLongWordsWrap)
    {
        this.forceLongWordsWrap = forceLongWordsWrap;
    }

    public PDFTextDirection getTextDirection()
    {
        return textDirection;
    }

    public void setTextDirection(PDFTextDirection textDirection)
    {
        this.textDirection = textDirection;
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
