package com.evnotor.pdf4java.flowdocument;

/// Column of a flow table. The width is in points, or in percent of the table width when relative;
/// 0 shares the width the other columns leave.
public class PDFFlowTableColumn
{
    private double width;
    private boolean widthRelativeToTable;

    public PDFFlowTableColumn()
    {
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double width)
    {
        this.width = width;
    }

    public boolean isWidthRelativeToTable()
    {
        return widthRelativeToTable;
    }

    public void setWidthRelativeToTable(boolean widthRelativeToTable)
    {
        this.widthRelativeToTable = widthRelativeToTable;
    }
}
