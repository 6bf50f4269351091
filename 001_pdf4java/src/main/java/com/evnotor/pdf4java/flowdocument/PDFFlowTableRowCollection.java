/*
 * Keeps the rows of a flow table and the link from each row to that table. Inserting or replacing
 * a row sets its table, and removing a row clears it; so rows in the collection read their height
 * defaults from the table. addRowWithCells turns a list of plain values into typed cells.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.core.collections.Collection;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.images.PDFImage;

public class PDFFlowTableRowCollection extends Collection<PDFFlowTableRow> {	
	private PDFFlowTableContent table;
	
	PDFFlowTableRowCollection(PDFFlowTableContent table) {
		// The owning table that is given to every row placed in this collection.
		this.table = table;
	}
	
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.core.collections.Collection#insertItem(int, java.lang.Object)
	 */
	@Override
	protected void insertItem(int index, PDFFlowTableRow item) {
		item.setTable(this.table);
		super.insertItem(index, item);
	}
	
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.core.collections.Collection#setItem(int, java.lang.Object)
	 */
	@Override
	protected PDFFlowTableRow setItem(int index, PDFFlowTableRow item) {
		item.setTable(this.table);
		super.setItem(index, item);
		return item;
	}
			
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.core.collections.Collection#removeItem(int)
	 */
	@Override
	protected void removeItem(int index) {
		// The row is read before it is removed so its link to the table can be cleared.
		this.get(index).setTable(null);
		super.removeItem(index);
	}
	
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.core.collections.Collection#clearItems()
	 */
	@Override
	protected void clearItems() {
		super.clearItems();
	}
		
	public PDFFlowTableRow add() {
		PDFFlowTableRow r = new PDFFlowTableRow();
		// The table is set before the row is added, so the row's height getters already see the
		// table defaults.
		r.setTable(this.table);
		super.add(r);
		return r;
	}
	
	/**
	 * Needs an owning table whenever cellValues is not null, because the table's default cell is
	 * read.
	 */
	public PDFFlowTableRow addRowWithCells(Object[] cellValues) {
		PDFFlowTableRow row = this.add();

		if (cellValues != null) {
			// When a value matches the type of the table's default cell, the table's createCell
			// builds the cell; otherwise a plain cell of that type is created.
			boolean isStringCell = this.table.getDefaultCell() instanceof PDFFlowTableStringCell;
			boolean isImageCell = this.table.getDefaultCell() instanceof PDFFlowTableImageCell;
			boolean isFormXObjectCell = this.table.getDefaultCell() instanceof PDFFlowTableFormXObjectCell;

			for (int i = 0; i < cellValues.length; i++) {
				if (cellValues[i] == null)
					row.getCells().add(new PDFFlowTableStringCell());
				else if (cellValues[i] instanceof PDFImage) {
					if (isImageCell)
						row.getCells().add(this.table.createCell(cellValues[i]));
					else
						row.getCells().add(new PDFFlowTableImageCell((PDFImage)cellValues[i]));
				} else if (cellValues[i] instanceof PDFFormXObject) {
					if (isFormXObjectCell)
						row.getCells().add(this.table.createCell(cellValues[i]));
					else
						row.getCells().add(new PDFFlowTableFormXObjectCell((PDFFormXObject)cellValues[i]));
				} else if (cellValues[i] instanceof PDFFlowTableCell)
					row.getCells().add((PDFFlowTableCell)cellValues[i]);
				else if (cellValues[i] instanceof PDFFlowContent) {					
					// Other flow content is wrapped in a composite cell.
					PDFFlowTableCompositeCell c = new PDFFlowTableCompositeCell();
					c.getContent().add((PDFFlowContent)cellValues[i]);
					row.getCells().add(c);
				} else {
					if (isStringCell)
						row.getCells().add(this.table.createCell(cellValues[i]));
					else
						row.getCells().add(new PDFFlowTableStringCell(cellValues[i].toString()));
				}
			}
		}

		return row;
	}
}
