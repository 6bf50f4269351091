package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.core.collections.Collection;

/// Cells of a table row. Null entries are allowed; each cell added points back to the row.
public class PDFFlowTableCellCollection extends Collection<PDFFlowTableCell>
{
    private PDFFlowTableRow row;

    PDFFlowTableCellCollection(PDFFlowTableRow row)
    {
        this.row = row;
    }

    @Override
    protected void insertItem(int index, PDFFlowTableCell item)
    {
        if (item != null)
        {
            item.setRow(this.row);
        }
        super.insertItem(index, item);
    }

    @Override
    protected PDFFlowTableCell setItem(int index, PDFFlowTableCell item)
    {
        if (item != null)
        {
            item.setRow(this.row);
        }
        super.setItem(index, item);
        return item;
    }
}
