/*
 * Holds one row of a flow table: its cells, background, height limits, split permission and
 * logical-structure element. Height limits left at 0 fall back to the owning table's row defaults,
 * which PDFFlowTableRowCollection sets when a row is added. The flow layout uses
 * hasSplittableCell, copy and appendTo to break rows and to tag them as TR elements.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

public class PDFFlowTableRow {	
	protected PDFStructureElement structureElement;
	private PDFFlowTableContent table;
	private PDFFlowTableCellCollection cells;
	private PDFBrush background;
	private double minHeight;
	private double maxHeight;
	private boolean enableRowSplit;
	private boolean header;
	private boolean clipped;

	public PDFFlowTableRow() {
		this.cells = new PDFFlowTableCellCollection(this);
		// Rows may be split across pages unless this is turned off.
		this.enableRowSplit = true;
	}
	
	/**
	 * Null values are skipped, not turned into empty cells, so later values move to earlier
	 * columns.
	 */
	public PDFFlowTableRow(Object[] cellValues) {
		this();
		
		if (cellValues != null) {
			for (int i = 0; i < cellValues.length; i++) {		
				if (cellValues[i] != null)
					this.cells.add(new PDFFlowTableStringCell(cellValues[i].toString()));
			}
		}
	}

	public PDFStructureElement getStructureElement() {
		return structureElement;
	}
	
	public void setStructureElement(PDFStructureElement structureElement) {
		this.structureElement = structureElement;
	}
	
	/**
	 * True when any non-null cell can be split; null slots count as not splittable.
	 */
	boolean hasSplittableCell() {
		boolean canSplit = false;
		int i = 0;
		while (i < this.cells.size()) {
			if (cells.get(i) != null)
				canSplit = canSplit || cells.get(i).isSplittable();
			i++;
		}		
		return canSplit;
	}
	
	public PDFFlowTableContent getTable() {
		return table;
	}
	
	void setTable(PDFFlowTableContent table) {
		this.table = table;
	}
		
	public PDFFlowTableCellCollection getCells() {
		return cells;
	}

	public PDFFlowTableCell getCell(int index) {
		return cells.get(index);
	}
	
	public void addCell(PDFFlowTableCell cell) {
		this.cells.add(cell);
	}
	
	public PDFBrush getBackground() {
		return background;
	}
	
	public void setBackground(PDFBrush background) {
		this.background = background;
	}
		
	public double getMinHeight() {
		// A value of 0 means not set, so the table's minimum row height is used when the row
		// belongs to a table.
		if (this.minHeight > 0.0)
			return this.minHeight;
		
		return this.table != null ? this.table.getMinRowHeight() : this.minHeight;
	}
			
	public void setMinHeight(double minHeight) throws IllegalArgumentException {
		if (minHeight < 0.0)
			throw new IllegalArgumentException("MinHeight");
		
		// A maximum of 0 means no limit, so the check only applies when a maximum is set.
		if (minHeight > this.maxHeight && this.maxHeight > 0.0)
			throw new IllegalArgumentException("MinHeight cannot be greater than MaxHeight");
		
		this.minHeight = minHeight;
	}
	
	public double getMaxHeight() {
		if (this.maxHeight > 0.0)
			return this.maxHeight;
		
		return this.table != null ? this.table.getMaxRowHeight() : this.maxHeight;
	}
	
	public void setMaxHeight(double maxHeight) throws IllegalArgumentException {
		if (maxHeight < 0.0)
			throw new IllegalArgumentException("MaxHeight");
		
		// Because this compares against the stored minimum, 0 is refused while a minimum height is
		// set.
		if (maxHeight < this.minHeight)
			throw new IllegalArgumentException("MaxHeight cannot be less than MinHeight");
		
		this.maxHeight = maxHeight;
	}
	
	public boolean getEnableRowSplit() {
		return enableRowSplit;
	}
	
	public void setEnableRowSplit(boolean enableRowSplit) {
		this.enableRowSplit = enableRowSplit;
	}
		
	boolean isHeader() {
		return header;
	}
	
	void setHeader(boolean header) {
		this.header = header;
	}
	
	void setClipped(boolean clipped) {
		this.clipped = clipped;
	}

	/**
	 * True when the row's height was cut to its maximum height; its cells are then clipped to it.
	 */
	public boolean isClipped() {
		return clipped;
	}
	
	/**
	 * The row's own minHeight is copied, not the table default, so the copy still inherits. Each
	 * cell is copied through its own copy method, and null slots stay in place so columns line up.
	 */
	PDFFlowTableRow copy() {
		PDFFlowTableRow r = new PDFFlowTableRow();
		r.setEnableRowSplit(this.enableRowSplit);
		r.setMinHeight(this.minHeight);
		r.setBackground(this.background);
		r.setStructureElement(this.structureElement);
		for (int i = 0; i < this.cells.size(); i++) {		
			if (this.cells.get(i) != null) {
				r.getCells().add(this.cells.get(i).copy());
			} else {
				r.getCells().add(null);
			}
		}
		return r;
	}

	void appendTo(PDFStructureElement p) {
		// The TR element is created on the first call and reused after that, so every call
		// attaches the same element.
		if (this.structureElement == null)
			this.structureElement = new PDFStructureElement("TR");
		p.appendChild(this.structureElement);
	}	
}
