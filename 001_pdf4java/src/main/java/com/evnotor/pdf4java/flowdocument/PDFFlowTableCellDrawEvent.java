package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;

/// Event data for a table cell drawn on a page.
public class PDFFlowTableCellDrawEvent
{
    private PDFPage page;
    private PDFFlowTableCell cell;
    private PDFDisplayRectangle cellRectangle;

    public PDFFlowTableCellDrawEvent(PDFPage page, PDFFlowTableCell cell)
    {
        this.page = page;
        this.cell = cell;
    }

    public PDFPage getPage()
    {
        return page;
    }

    public PDFFlowTableCell getCell()
    {
        return cell;
    }

    /// Area of the cell on the page, spans included.
    public PDFDisplayRectangle getCellRectangle()
    {
        return cellRectangle;
    }

    public void setCellRectangle(PDFDisplayRectangle cellRectangle)
    {
        this.cellRectangle = cellRectangle;
    }
}
