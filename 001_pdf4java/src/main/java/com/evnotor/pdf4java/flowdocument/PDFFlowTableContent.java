/*
 * Lays out and draws a grid of cells inside a flow document, and breaks it across pages.
 * resetLayout copies the rows into a working list, seeds row heights from row minimums and maps
 * spanning cells. layoutContent then computes column and row heights and places as many rows as
 * fit, splitting a row or a row-spanning cell at the bottom edge; it records the placed range in
 * firstRowIndex and lastRowIndex. drawContent paints that range, and splitAt turns one pass into
 * two tables holding the placed rows and the rest. A nested header table shares the columns and
 * listeners and is laid out and drawn before the rows on each pass, so resetLayout must precede
 * layoutContent, which must precede drawContent.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidFlowLayoutException;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFFormXObject;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.images.PDFImage;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 This class provides methods and properties to manage a table content. Tables contain columns ( PDFFlowTableColumn) and rows (PDFFlowTableRow).
 */
public class PDFFlowTableContent extends PDFFlowContent {
	/**
	 * Owning table when this instance is a header table; null otherwise. Only the private
	 * constructor sets it.
	 */
	private PDFFlowTableContent parent;
	/**
	 * Notified before each cell is drawn; every add and remove is mirrored onto the header table.
	 */
	private ArrayList<PDFFlowTableCellDrawListener> beforeDrawListeners;
	/**
	 * Notified after each cell is drawn; mirrored onto the header table like the before-draw list.
	 */
	private ArrayList<PDFFlowTableCellDrawListener> afterDrawListeners;
	/**
	 * The same array object is passed to the header table, so both tables read the same column
	 * definitions.
	 */
	private PDFFlowTableColumn[] columns;
	/**
	 * Rows as added through the public API; layout works on layoutRows instead.
	 */
	private PDFFlowTableRowCollection rows;
	// Working copy of the rows used during layout (rows may be split here)
	private PDFFlowTableRowCollection layoutRows;
	/**
	 * Widths in page units filled by computeColumnWidths on every layout pass; read by row
	 * measuring, splitting and drawing.
	 */
	private double[] columnWidths;
	/**
	 * Indexed like layoutRows, so it grows by one slot through insertRowHeight whenever a row is
	 * inserted during layout.
	 */
	private double[] rowHeights;
	// Per row and column: 0 = free, 1 = covered by a spanning cell, 2 = origin of a spanning cell
	private ArrayList<byte[]> spanMask;
	/**
	 * Maps each registered spanning cell to its grid position and size; rebuilt by buildSpanMap
	 * and replaced wholesale by splitRowSpan.
	 */
	private HashMap<PDFFlowTableCell, CellSpan> spans;
	/**
	 * Table holding the header rows; created only for tables built without a parent, so header
	 * tables have none.
	 */
	private PDFFlowTableContent headerContent;
	/**
	 * Kept non-negative by its setter and copied to both tables produced by splitAt.
	 */
	private double minRowHeight;
	/**
	 * Zero by default; the setter rejects negative values.
	 */
	private double maxRowHeight = 0.0;
	/**
	 * Template that createCell copies settings from; may be set to null, after which createCell
	 * throws.
	 */
	private PDFFlowTableCell defaultCell;
	private PDFPen border;
	/**
	 * Defaults to NEAR in the shared constructor and picks the xOffset branch in layoutContent.
	 */
	private PDFGraphicAlign horizontalAlign;
	// Number of successful layout passes since the last layout reset
	private int layoutPassCount;
	// Number of consecutive layout passes that could not place any row
	private int failedLayoutCount;
	/**
	 * Inclusive range of layoutRows placed by the latest successful layout pass and painted by
	 * drawContent; resetLayout sets lastRowIndex to -1 so the next pass starts at row 0.
	 */
	private int firstRowIndex;
	private int lastRowIndex;

	/**
	 * Sets up the state shared by all constructors but no columns, so columnWidths stays null
	 * until a public or private constructor fills it. The template cell is a string cell with
	 * margins of 1.0 on every side.
	 */
	protected PDFFlowTableContent() {
		rows = new PDFFlowTableRowCollection(this);
		spans = new HashMap<PDFFlowTableCell, CellSpan>();
		defaultCell = new PDFFlowTableStringCell();
		defaultCell.setInnerMargins(new PDFFlowContentMargins(1.0));
		layoutPassCount = 0;
		failedLayoutCount = 0;
		horizontalAlign = PDFGraphicAlign.NEAR;

		beforeDrawListeners = new ArrayList<PDFFlowTableCellDrawListener>();
		afterDrawListeners = new ArrayList<PDFFlowTableCellDrawListener>();
	}

	/**
	 * Creates new empty table with a specified number of columns.
	 * 
	 * @param columnCount
	 *          Number of columns in this table. This value must be greater that 0.
	 */
	public PDFFlowTableContent(int columnCount) throws IllegalArgumentException {
		// The shared initialisation runs first, then the count is checked before any column is
		// created.
		this();

		if (columnCount <= 0) {
			throw new IllegalArgumentException("columnCount cannot be less than or equal to 0");
		}

		// Columns start as equal percentages: with 4 columns each gets 25, marked relative so
		// computeColumnWidths scales it by the table width.
		columns = new PDFFlowTableColumn[columnCount];
		for (int i = 0; i < columnCount; i++) {
			columns[i] = new PDFFlowTableColumn();
			columns[i].setWidth((double) 100 / columnCount);
			columns[i].setWidthRelativeToTable(true);
		}
		columnWidths = new double[columnCount];
		// The header table receives this table's column array and this table as parent, so it
		// creates no header of its own.
		headerContent = new PDFFlowTableContent(columns, this);
	}

	/**
	 * Creates new table using the specified columns.
	 * 
	 * @param columns
	 *          Columns of the table (must contain at least one column).
	 */
	public PDFFlowTableContent(PDFFlowTableColumn[] columns) {
		// A null parent makes the private constructor create a header table for this table.
		this(columns, null);
	}

	/**
	 * Rejects a null array, an empty array or any null entry before storing the array, which is
	 * kept by reference rather than copied.
	 */
	private PDFFlowTableContent(PDFFlowTableColumn[] cols, PDFFlowTableContent parent) throws IllegalArgumentException {
		this();

		if (cols == null)
			throw new IllegalArgumentException("columns");

		if (cols.length <= 0)
			throw new IllegalArgumentException("columns.Length");

		for (int i = 0; i < cols.length; i++) {
			if (cols[i] == null)
				throw new IllegalArgumentException("columns[" + i + "]");
		}
		columns = cols;
		columnWidths = new double[cols.length];
		// Only top-level tables get a header table; the one created here has a parent and
		// therefore stops the recursion.
		if (parent == null)
			headerContent = new PDFFlowTableContent(cols, this);
		this.parent = parent;
	}

	PDFFlowTableContent getParent() {
		return parent;
	}

	/**
	 * Adds the specified listener to receive "before draw" cell events from this document content.
	 * 
	 * @param listener
	 *          PDFFlowTableCellDrawListener that will be notified.
	 */
	public void addBeforeFlowTableCellDrawListener(PDFFlowTableCellDrawListener listener) throws IllegalArgumentException {
		// Null is rejected before anything is stored, so neither list ever holds null.
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");

		beforeDrawListeners.add(listener);
		// Forwarding lets header cells raise the same events; headerContent is null on header
		// tables, which ends the chain.
		if (headerContent != null)
			headerContent.addBeforeFlowTableCellDrawListener(listener);
	}

	/**
	 * Removes the specified listener so it does not receive "before draw" cell events from this document content anymore.
	 * 
	 * @param listener
	 *          PDFFlowTableCellDrawListener to remove.
	 */
	public void removeBeforeFlowTableCellDrawListener(PDFFlowTableCellDrawListener listener) throws IllegalArgumentException {
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");

		// ArrayList.remove drops only the first matching entry, so a listener added twice stays
		// registered once after one removal.
		beforeDrawListeners.remove(listener);
		if (headerContent != null)
			headerContent.removeBeforeFlowTableCellDrawListener(listener);
	}

	/**
	 * Adds the specified listener to receive "after draw" cell events from this document content.
	 * 
	 * @param listener
	 *          PDFFlowTableCellDrawListener that will be notified.
	 */
	public void addAfterFlowTableCellDrawListener(PDFFlowTableCellDrawListener listener) throws IllegalArgumentException {
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");

		// Mirrored to the header table so header cells also report after drawing.
		afterDrawListeners.add(listener);
		if (headerContent != null)
			headerContent.addAfterFlowTableCellDrawListener(listener);
	}

	/**
	 * Removes the specified listener so it does not receive "after draw" cell events from this document content anymore.
	 * 
	 * @param listener
	 *          PDFFlowTableCellDrawListener to remove.
	 */
	public void removeAfterFlowTableCellDrawListener(PDFFlowTableCellDrawListener listener) throws IllegalArgumentException {
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");

		// Like the before-draw removal, only one occurrence is removed from each list.
		afterDrawListeners.remove(listener);
		if (headerContent != null)
			headerContent.removeAfterFlowTableCellDrawListener(listener);
	}

	/**
	 * Returns the columns collection of this table.
	 */
	public PDFFlowTableColumn[] getColumns() {
		// Returns the live array, which is also the header table's column array.
		return columns;
	}

	/**
	 * Gets the column at the specified index.
	 * 
	 * @param index
	 *          Index of the column to get.
	 */
	public PDFFlowTableColumn getColumn(int index) {
		return columns[index];
	}

	/**
	 * Replaces only this table's reference; the header table keeps the array it was built with.
	 */
	void setColumns(PDFFlowTableColumn[] cols) {
		columns = cols;
	}

	double[] getColumnWidths() {
		return columnWidths;
	}

	PDFFlowTableContent getHeaderContent() {
		return headerContent;
	}

	/**
	 * Returns the header rows collection of this table. Header rows, if there are any, are repeated at the beginning of each page the table is on.
	 */
	public PDFFlowTableRowCollection getHeaderRows() {
		// Rows added here are laid out and drawn by the header table ahead of the body rows on
		// every pass.
		return headerContent.getRows();
	}

	/**
	 * Returns the rows collection of this table.
	 */
	public PDFFlowTableRowCollection getRows() {
		return rows;
	}

	/**
	 * Return row by index
	 * 
	 * @param index
	 * @return PDFFlowTableRow
	 */
	public PDFFlowTableRow getRow(int index) {
		return rows.get(index);
	}

	/**
	 * Add a row to the table
	 * 
	 * @param row
	 *          row.
	 */
	public void addRow(PDFFlowTableRow row) {
		rows.add(row);
	}

	/**
	 * Adds a row built from the given cell contents and returns it.
	 * 
	 * @param cells
	 *          content of the new row.
	 */
	public PDFFlowTableRow addRowWithCells(Object[] cells) {
		// Delegates to the row collection, which builds the row from the given contents.
		return rows.addRowWithCells(cells);
	}

	/**
	 * Get or set the minimum height of rows.
	 */
	public double getMinRowHeight() {
		return minRowHeight;
	}

	/**
	 * Zero is accepted; only negative values throw.
	 */
	public void setMinRowHeight(double minRowHeight) throws IllegalArgumentException {
		if (minRowHeight < 0)
			throw new IllegalArgumentException("MinRowHeight");
		this.minRowHeight = minRowHeight;
	}

	/**
	 * Get or set the maximum height of rows.
	 */
	public double getMaxRowHeight() {
		return maxRowHeight;
	}

	/**
	 * Zero is accepted and is the initial value.
	 */
	public void setMaxRowHeight(double maxRowHeight) throws IllegalArgumentException {
		if (maxRowHeight < 0)
			throw new IllegalArgumentException("MaxRowHeight");
		this.maxRowHeight = maxRowHeight;
	}

	/**
	 * Returns the default cell used as a template for new cells in this table. New cells are of the same type as this cell and collect settings
	 * from it.
	 */
	public PDFFlowTableCell getDefaultCell() {
		return this.defaultCell;
	}

	/**
	 * Set the default cell used for creating new cells in this table.
	 */
	public void setDefaultCell(PDFFlowTableCell value) {
		// Accepts null; a later createCell call then throws PDFInvalidFlowLayoutException.
		defaultCell = value;
	}

	/**
	 * Returns the border pen of the table.
	 */
	public PDFPen getBorder() {
		return border;
	}

	public void setBorder(PDFPen value) {
		border = value;
	}

	@Override
	public PDFGraphicAlign getHorizontalAlign() {
		return horizontalAlign;
	}

	
	/**
	 * Set the horizontal align of the table
	 * 
	 * @param horizontalAlign
	 *          (PDFGraphicAlign)
	 */
	public void setHorizontalAlign(PDFGraphicAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	/**
	 * Creates a new cell based on the default cell and filled with the given content.
	 * 
	 * @param content
	 *          content of the new cell.
	 */
	public PDFFlowTableCell createCell(Object content) throws PDFInvalidFlowLayoutException {
		// Dispatches on the runtime type of the template: string, image or form XObject cell. Any
		// other template type yields null, and borders are then not copied.
		PDFFlowTableCell result = null;

		if (defaultCell == null) {
			throw new PDFInvalidFlowLayoutException("A new cell cannot be created when DefaultCell is null.");
		} else {
			// Every setting of the string template is copied field by field, then a non-null
			// content replaces the template text through toString, so 42 becomes the string "42".
			PDFFlowTableStringCell defaultStringCell = defaultCell instanceof PDFFlowTableStringCell ? (PDFFlowTableStringCell) defaultCell : null;
			if (defaultStringCell != null) {
				PDFFlowTableStringCell stringCell = new PDFFlowTableStringCell();
				stringCell.setBackground(defaultStringCell.getBackground());
				stringCell.setColor(defaultStringCell.getColor());
				stringCell.setContent(defaultStringCell.getContent());
				stringCell.setFont(defaultStringCell.getFont());
				stringCell.setHorizontalAlign(defaultStringCell.getHorizontalAlign());
				stringCell.setHorizontalAlignOverride(defaultStringCell.getHorizontalAlignOverride());
				stringCell.setVerticalAlign(defaultStringCell.getVerticalAlign());
				stringCell.setVerticalAlignOverride(defaultStringCell.getVerticalAlignOverride());
				// A new margins object is built from the template's margins so the new cell does
				// not hold the template's instance.
				stringCell.setInnerMargins(new PDFFlowContentMargins(defaultStringCell.getInnerMargins()));
				stringCell.setMultiline(defaultStringCell.isMultiline());
				stringCell.setForceLongWordsWrap(defaultStringCell.getForceLongWordsWrap());
				stringCell.setTextDirection(defaultStringCell.getTextDirection() );
				if (content != null) {
					stringCell.setContent(content.toString());
				}
				result = stringCell;

			} else {
				PDFFlowTableImageCell defaultImageCell = (defaultCell) instanceof PDFFlowTableImageCell ? (PDFFlowTableImageCell) (defaultCell) : null;
				if (defaultImageCell != null) {
					// The image cell is built from the template; content replaces the image only
					// when it is a PDFImage, and any other object is ignored.
					PDFFlowTableImageCell imageCell = new PDFFlowTableImageCell(defaultImageCell);
					PDFImage defaultImage = (content) instanceof PDFImage ? (PDFImage) (content) : null;
					if (defaultImage != null) {
						imageCell.setContent(defaultImage);
					}

					result = imageCell;
				} else {
					// Same pattern for form XObject templates: only a PDFFormXObject argument
					// replaces the content.
					PDFFlowTableFormXObjectCell f = defaultCell instanceof PDFFlowTableFormXObjectCell ? (PDFFlowTableFormXObjectCell) (defaultCell) : null;
					if (f != null) {
						PDFFlowTableFormXObjectCell imageCell = new PDFFlowTableFormXObjectCell(f);
						PDFFormXObject formObj = content instanceof PDFFormXObject ? (PDFFormXObject) (content) : null;
						if (formObj != null) {
							imageCell.setContent(formObj);
						}

						result = imageCell;
					}
				}
			}
		}

		if (result != null) {
			// Each new cell gets its own borders object with the template's pens and enabled
			// flags, so splitRow can clear one cell's top or bottom border without touching the
			// template or sibling cells.
			if (defaultCell.getBorders() != null) {
				result.setBorders(new PDFFlowContentBorders());
				result.getBorders().setTop(defaultCell.getBorders().getTop());
				result.getBorders().setTopEnabled(defaultCell.getBorders().isTopEnabled());
				result.getBorders().setBottom(defaultCell.getBorders().getBottom());
				result.getBorders().setBottomEnabled(defaultCell.getBorders().isBottomEnabled());
				result.getBorders().setLeft(defaultCell.getBorders().getLeft());
				result.getBorders().setLeftEnabled(defaultCell.getBorders().isLeftEnabled());
				result.getBorders().setRight(defaultCell.getBorders().getRight());
				result.getBorders().setRightEnabled(defaultCell.getBorders().isRightEnabled());
			}
		}

		return result;
	}

	@Override
	public double getContentHeight(double availWidth) {
		// Cached on width alone; a new width runs a fresh layout, which resets all per-pass state
		// such as layoutRows and the placed row range.
		if (measuredWidth != availWidth) {
			measuredWidth = availWidth;
			double[] contentHeight = new double[1];
			// Slot 0 receives the cell area, slot 1 the box including inner margins and slot 2 the
			// box including outer margins, as filled at the end of layoutContent.
			PDFDisplayRectangle[] contentRectangle = new PDFDisplayRectangle[3];
			PDFDisplayRectangle[] rectangles = contentRectangle;
			for (int i = 0; i < rectangles.length; i++)
				rectangles[i] = new PDFDisplayRectangle();
			resetLayout();
			// A near-unbounded height lets every row fit in one pass, so the measured height
			// covers the whole table.
			layoutContent(0, 0, availWidth, 9.99999999E8, rectangles, contentHeight);
			// The outer box height, margins included, is the table's measured height.
			measuredHeight = contentRectangle[2].getHeight();
		}
		return measuredHeight;
	}

	@Override
	PDFFlowContent[] splitAt(double availWidth, double availHeight) {
		PDFFlowContent[] result = new PDFFlowContent[2];

		double[] contentHeight = new double[1];
		PDFDisplayRectangle[] contentRectangle = new PDFDisplayRectangle[3];
		PDFDisplayRectangle[] rectangles = contentRectangle;
		for (int i = 0; i < rectangles.length; i++)
			rectangles[i] = new PDFDisplayRectangle();
		// The reset makes this pass start at row 0, so lastRowIndex afterwards marks exactly the
		// rows that fit.
		resetLayout();
		int layoutResult = layoutContent(0, 0, availWidth, availHeight, rectangles, contentHeight);
		if (layoutResult == -1) {
			result[0] = null;
			result[1] = this;
		} else if (layoutResult == 0) {
			// The first part copies the table-level settings and shares the header row objects, so
			// headers repeat on the next page.
			PDFFlowTableContent left = new PDFFlowTableContent(columns);
			left.setHorizontalAlign(horizontalAlign);
			left.setDefaultCell(defaultCell);
			left.setBackground(background);
			left.setBorder(border);
			left.setMinRowHeight(getMinRowHeight());
			left.setDestinationName(destinationName);
			for (int c = 0; c < getHeaderRows().size(); c++) {
				left.getHeaderRows().add(getHeaderRows().get(c));
			}
			// Bottom margins are zeroed on the first part and top margins on the second, so no gap
			// appears where the table breaks.
			if (outerMargins != null) {
				left.setOuterMargins(new PDFFlowContentMargins(outerMargins));
				left.getOuterMargins().setBottom(0);
			}
			if (innerMargins != null) {
				left.setInnerMargins(new PDFFlowContentMargins(innerMargins));
				left.getInnerMargins().setBottom(0);
			}

			// Rows come from layoutRows, which may already hold split halves, and each one is
			// copied into the new table.
			for (int r = 0; r <= lastRowIndex; r++) {
				left.getRows().add(layoutRows.get(r).copy());
			}

			// Only the first part receives the destination name, so a link target points at where
			// the table begins.
			PDFFlowTableContent right = new PDFFlowTableContent(columns);
			right.setHorizontalAlign(horizontalAlign);
			right.setDefaultCell(defaultCell);
			right.setBackground(background);
			right.setBorder(border);
			right.setMinRowHeight(getMinRowHeight());
			for (int c = 0; c < getHeaderRows().size(); c++) {
				right.getHeaderRows().add(getHeaderRows().get(c));
			}
			if (outerMargins != null) {
				right.setOuterMargins(new PDFFlowContentMargins(outerMargins));
				right.getOuterMargins().setTop(0);
			}
			if (innerMargins != null) {
				right.setInnerMargins(new PDFFlowContentMargins(innerMargins));
				right.getInnerMargins().setTop(0);
			}

			// Everything after the last placed row, including the second half of any split row,
			// goes to the continuation table.
			for (int r = lastRowIndex + 1; r < layoutRows.size(); r++) {
				right.getRows().add(layoutRows.get(r).copy());
			}

			result[0] = left;
			// Both parts share one structure element, so the tagged structure still treats them as
			// a single table.
			left.setStructureElement(structureElement);

			result[1] = right;
			right.setStructureElement(structureElement);
		} else {
			result[0] = this;
			result[1] = null;
		}

		return result;
	}

	@Override
	void resetLayout() {
		// The header table takes this table's background and border before its own reset, so it is
		// painted to match.
		if (headerContent != null && headerContent.getRows().size() > 0) {
			headerContent.setBackground(getBackground());
			headerContent.setBorder(border);
			headerContent.resetLayout();
		}

		// lastRowIndex becomes -1 so the next layoutContent begins at row 0; failedLayoutCount is
		// left unchanged here.
		layoutPassCount = 0;
		firstRowIndex = 0;
		lastRowIndex = -1;
		// Heights start at each row's minimum and are raised by computeRowHeights during layout.
		rowHeights = new double[rows.size()];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = rows.get(i).getMinHeight();
		}
		// A separate collection holding the same row objects, so inserting or replacing rows
		// during layout does not change the rows list itself.
		layoutRows = new PDFFlowTableRowCollection(this);
		layoutRows.addAll(rows);
		// The span map is built against rows, which matches layoutRows right after the copy above.
		buildSpanMap();
	}

	@Override
	int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
			throws PDFInvalidFlowLayoutException {
		double headerHeight = 0;
		double tableAvailHeight = availHeight;

		// The header is laid out afresh on every pass with this table's margins, minus the bottom
		// ones.
		if (headerContent != null && headerContent.getRows().size() > 0) {
			headerContent.resetLayout();
			headerContent.setOuterMargins(new PDFFlowContentMargins(getOuterMargins()));
			headerContent.getOuterMargins().setBottom(0);
			headerContent.setInnerMargins(new PDFFlowContentMargins(getInnerMargins()));
			headerContent.getInnerMargins().setBottom(0);
			// After the first pass the table is a continuation, so the header drops its top
			// margins as well.
			if (layoutPassCount > 0) {
				headerContent.getOuterMargins().setTop(0);
				headerContent.getInnerMargins().setTop(0);
			}
			// The header writes into the same rectangles; they are read right away and overwritten
			// later by the table's own values.
			int headerResult = headerContent.layoutContent(pageLeft, pageTop, availWidth, availHeight, rectangles, contentHeight);
			// A header that does not fit counts as a failed pass, and no body row is placed.
			if (headerResult != 1) {
				failedLayoutCount++;
				return -1;
			} else {
				tableAvailHeight -= rectangles[2].getHeight();
				headerHeight = rectangles[2].getHeight();
			}
		}

		firstRowIndex = lastRowIndex + 1;
		// Columns are sized to the width inside both outer and inner left and right margins.
		double tableWidth = computeColumnWidths(availWidth - (outerMargins.getLeft() + outerMargins.getRight()) - (innerMargins.getLeft() + innerMargins.getRight()));
		computeRowHeights(tableAvailHeight);

		int result = -1;
		int lastFeasibleRowIndex = 0;
		double lastFeasibleContentHeight = 0;
		int failureColumnIndex = 0;
		boolean spanSplit = false;
		boolean rowSpanSplit = false;
		// Only the first pass without a header starts below the top margins; otherwise the header
		// height already includes them or the table is continuing.
		double y = outerMargins.getTop() + innerMargins.getTop();
		if (layoutPassCount > 0 || (headerContent != null && !headerContent.getRows().isEmpty()))
			y = 0;
		int rowIndex = firstRowIndex;
		for (; rowIndex < layoutRows.size(); rowIndex++) {
			int r = rowIndex;
			double h = rowHeights[rowIndex];
			// The 0.001 tolerance keeps rounding noise from rejecting a row that fits: with y 700,
			// h 50 and 749.9995 available the excess is 0.0005 and the row is kept.
			if (y + h - tableAvailHeight > 0.001) {
				// A first row that still does not fit after more than one previous failed pass in
				// a row raises an error instead of failing again.
				if (rowIndex == firstRowIndex && failedLayoutCount > 1)
					throw new PDFInvalidFlowLayoutException("Table layout cannot be performed because a row cannot be fitted in the available space.");
				double availRowHeight = tableAvailHeight - y;
				// A row is split only when it allows splitting and more room is left than its
				// minimum height.
				if (availRowHeight > layoutRows.get(rowIndex).getMinHeight() && layoutRows.get(rowIndex).getEnableRowSplit()) {
					PDFFlowTableRow[] splittedRow = splitRow(layoutRows.get(rowIndex), availRowHeight);
					// On success the first half takes exactly the remaining space and the second
					// half is inserted after it with a copied mask row and a zero height. y is
					// pushed to the limit and rowIndex advanced so the first half counts as
					// placed.
					if (splittedRow[0] != null) {
						rowHeights[rowIndex] = availRowHeight;
						insertSpanMaskRow(rowIndex);
						insertRowHeight(rowIndex + 1, 0);
						layoutRows.set(rowIndex, splittedRow[0]);
						layoutRows.add(rowIndex + 1, splittedRow[1]);
						y = tableAvailHeight;
						rowSpanSplit = true;
						rowIndex++;
					}
				}

				// Row-spanning cells that cross the break row are split as well; r is the row
				// index before any increment above.
				if (layoutRows.get(rowIndex).getMinHeight() < availRowHeight)
					spanSplit = splitRowSpan(r, rowSpanSplit, availRowHeight);
				// When only spanning cells were split, splitRowSpan inserted a continuation row
				// after r and shortened r to the space left, so r now counts as placed.
				if (spanSplit && !rowSpanSplit)
					rowIndex++;
				break;
			}
			y += h;
		}

		// The reported height includes the header laid out above the rows.
		double totalHeight = y + headerHeight;

		// Placing no row while rows exist is a failure; an empty table has no rows, so it falls
		// through and returns 1.
		if (rowIndex == firstRowIndex && layoutRows.size() > 0) {
			failedLayoutCount++;
			return -1;
		} else
			result = rowIndex - 1;

		double totalWidth = tableWidth + innerMargins.getLeft() + innerMargins.getRight() + outerMargins.getLeft() + outerMargins.getRight();
		double xOffset = 0.0;
		// NEAR adds no offset, CENTER centres within availWidth but never further left than the
		// left margins, and FAR aligns right. With availWidth 500 and totalWidth 400, CENTER gives
		// 50 and FAR gives 100.
		switch (horizontalAlign) {
			case NEAR :
				xOffset = 0.0;
				break;
			case CENTER :
				xOffset = (availWidth - totalWidth) / 2;
				if (xOffset < innerMargins.getLeft() + outerMargins.getLeft())
					xOffset = innerMargins.getLeft() + outerMargins.getLeft();
				break;
			case FAR :
				xOffset = availWidth - totalWidth;
				break;
		}
		rectangles[0].setLeft(pageLeft + xOffset + outerMargins.getLeft() + innerMargins.getLeft());
		rectangles[0].setTop(pageTop);
		rectangles[0].setWidth(tableWidth);
		rectangles[0].setHeight(totalHeight);
		// Only the first pass pushes the cell area below the top margins; later passes start flush
		// at pageTop.
		if (layoutPassCount == 0) {
			rectangles[0].setTop(rectangles[0].getTop() + outerMargins.getTop() + innerMargins.getTop());
			rectangles[0].setHeight(rectangles[0].getHeight() - (outerMargins.getTop() + innerMargins.getTop()));
		}
		rectangles[1].setLeft(pageLeft + xOffset + outerMargins.getLeft());
		rectangles[1].setTop(pageTop);
		rectangles[1].setWidth(tableWidth + innerMargins.getLeft() + innerMargins.getRight());
		rectangles[1].setHeight(totalHeight);
		if (layoutPassCount == 0) {
			rectangles[1].setTop(rectangles[1].getTop() + outerMargins.getTop());
			rectangles[1].setHeight(rectangles[1].getHeight() - outerMargins.getTop());
		}
		rectangles[2].setLeft(pageLeft + xOffset);
		rectangles[2].setTop(pageTop);
		rectangles[2].setWidth(tableWidth + innerMargins.getLeft() + innerMargins.getRight() + outerMargins.getLeft() + outerMargins.getRight());
		rectangles[2].setHeight(totalHeight);
		contentHeight[0] = totalHeight;
		// A successful pass clears the failure streak and records the last placed row for
		// drawContent and splitAt.
		layoutPassCount++;
		failedLayoutCount = 0;
		lastRowIndex = result;

		// While rows remain, bottom margins are left out; otherwise they are added to the boxes,
		// each clamped so it never exceeds availHeight.
		if (rowIndex < layoutRows.size())
			return 0;
		else {
			rectangles[1].setHeight(rectangles[1].getHeight() + innerMargins.getBottom());
			if (rectangles[1].getHeight() > availHeight)
				rectangles[1].setHeight(availHeight);
			rectangles[2].setHeight(rectangles[2].getHeight() + innerMargins.getBottom() + outerMargins.getBottom());
			if (rectangles[2].getHeight() > availHeight)
				rectangles[2].setHeight(availHeight);
			contentHeight[0] = rectangles[2].getHeight();
			return 1;
		}
	}

	@Override
	void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] contentRectangles) {
		PDFPage page = (PDFPage) canvas.getContainer();

		// The named destination points at the top of the cell area.
		addNamedDestination(page, contentRectangles[0].getTop());

		onBeforeContentDraw(page, contentRectangles);

		// The background fills the inner-margin box and, when the table is tagged, is wrapped as
		// an artifact so it stays out of the logical structure.
		if (background != null) {
			if (structureElement != null)
				canvas.beginArtifactMarkedContent();
			canvas.drawRectangle(background, contentRectangles[1].getLeft(), contentRectangles[1].getTop(), contentRectangles[1].getWidth(),
					contentRectangles[1].getHeight());
			if (structureElement != null)
				canvas.endMarkedContent();
		}

		double top2 = 0;
		// The header draws into the same rectangles; top2 is its measured height less its own
		// margins, so the first body row starts right under it.
		if (headerContent != null && headerContent.getRows().size() > 0) {
			headerContent.drawContent(canvas, pageLeft, pageTop, availWidth, availHeight, contentRectangles);
			top2 = headerContent.getContentHeight(availWidth, true) - headerContent.getOuterMargins().getTop() - headerContent.getOuterMargins().getBottom() - headerContent.getInnerMargins().getTop() - headerContent.getInnerMargins().getBottom();
		}

		double top = 0;
		top = contentRectangles[0].getTop() + top2;
		double left = 0;
		double availableWidth = availWidth - (outerMargins.getLeft() + outerMargins.getRight() + innerMargins.getLeft() + innerMargins.getRight());

		for (int rowIndex = firstRowIndex; rowIndex <= lastRowIndex; rowIndex++) {
			left = contentRectangles[0].getLeft();
			double rowHeight = rowHeights[rowIndex];
			double x = 0;
			for (int colIndex = 0; colIndex < columns.length; colIndex++) {
				// findCell returns null for slots covered by a span, so a spanning cell is drawn
				// once, from its origin slot, at its full span size.
				PDFFlowTableCell cell = findCell(rowIndex, colIndex);
				if (cell != null) {
					double w = columnWidths[colIndex];
					double h = rowHeight;
					if (spans.containsKey(cell)) {
						CellSpan sp = spans.get(cell);
						w = sp.width;
						h = sp.height;
					}
					// Each listener receives its own event object carrying the cell rectangle.
					for (int k = 0; k < beforeDrawListeners.size(); k++) {
						PDFFlowTableCellDrawEvent e = new PDFFlowTableCellDrawEvent(page, cell);
						e.setCellRectangle(new PDFDisplayRectangle(left, top, w, h));
						beforeDrawListeners.get(k).draw(this, e);
					}
					// Rows clamped to their maximum height are clipped to the cell rectangle
					// inside a saved graphics state, which is restored right after the cell draws.
					boolean clip = layoutRows.get(rowIndex).isClipped();
					if (clip) {
						canvas.saveGraphicsState();
						PDFPath path = new PDFPath();
						path.addRectangle(left, top, w, h);
						canvas.setClip(path);
					}
					cell.draw(canvas, colIndex, left, top, w, h);
					if (clip)
						canvas.restoreGraphicsState();
					for (int k = 0; k < afterDrawListeners.size(); k++) {
						PDFFlowTableCellDrawEvent e = new PDFFlowTableCellDrawEvent(page, cell);
						e.setCellRectangle(new PDFDisplayRectangle(left, top, w, h));
						afterDrawListeners.get(k).draw(this, e);
					}
				}

				// The x position advances for every column, including empty and covered slots, so
				// later cells stay on their column grid.
				left += columnWidths[colIndex];
			}
			top += rowHeight;
		}

		onAfterContentDraw(page, contentRectangles);
	}

	/**
	 * Mask values: 0 free, 1 covered, 2 origin of a span. A spanning cell's column is found by
	 * counting non-covered slots until its index in the row's cell list is reached. Example: cell
	 * A at row 0, column 0 with row span 2 marks row 1 as [1,0,0], so the first listed cell of row
	 * 1 lands in column 1.
	 */
	private void buildSpanMap() {
		spans.clear();

		spanMask = new ArrayList<byte[]>();
		for (int i = 0; i < rows.size(); i++) {
			spanMask.add(new byte[columns.length]);
		}

		boolean invalidSpanCellsFound = false;
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			PDFFlowTableRow row = rows.get(rowIndex);

			for (int rowColIndex = 0; rowColIndex < row.getCells().size(); rowColIndex++) {
				PDFFlowTableCell cell = row.getCells().get(rowColIndex);

				if (cell.getColSpan() > 1 || cell.getRowSpan() > 1) {
					int colIndex = -1;
					int s = -1;
					for (int j = 0; j < columns.length; j++) {
						if (spanMask.get(rowIndex)[j] != 1) {
							s++;
							if (s == rowColIndex) {
								colIndex = j;
								break;
							}
						}
					}

					if (colIndex >= 0) {
						// Spans are clipped to the grid: row span 5 starting at row 8 of 10 rows
						// covers rows 8 and 9 only.
						int rf = Math.min(rows.size(), rowIndex + cell.getRowSpan());
						int cf = Math.min(columns.length, colIndex + cell.getColSpan());

						// A span clipped down to a single slot is treated as an ordinary cell and
						// not registered.
						if (rf - rowIndex > 1 || cf - colIndex > 1) {
							// Any already marked slot in the target area sets the flag. It is
							// never cleared, so after the first overlap no later spanning cell is
							// registered either.
							for (int r = rowIndex; r < rf && !invalidSpanCellsFound; r++) {
								for (int j = colIndex; j < cf && !invalidSpanCellsFound; j++) {
									invalidSpanCellsFound |= spanMask.get(r)[j] != 0;
								}
							}

							if (!invalidSpanCellsFound) {
								for (int r = rowIndex; r < rf; r++) {
									for (int j = colIndex; j < cf; j++) {
										spanMask.get(r)[j] = 1;
									}
								}
								// The top-left slot is marked as origin after the whole area has
								// been marked covered.
								spanMask.get(rowIndex)[colIndex] = 2;

								CellSpan span = new CellSpan();
								span.cell = cell;
								span.row = rowIndex;
								span.column = colIndex;
								span.rowSpan = rf - rowIndex;
								span.colSpan = cf - colIndex;
								spans.put(cell, span);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fixed widths are taken first and checked against availWidth, then relative widths are taken
	 * as percentages of availWidth and the sum is checked with a 0.1 tolerance. Columns of width 0
	 * then share what is left. Example: avail 400, a fixed 100, a 50% column gives 200 and a
	 * width-0 column gets 100; the method returns 300, the sum before the shared part.
	 */
	private double computeColumnWidths(double availWidth) throws PDFInvalidFlowLayoutException {

		double xlen = 0;
		double toAuto = 0;

		for (int i = 0; i < columns.length; i++) {
			if (!(columns[i].isWidthRelativeToTable())) 
			{
				columnWidths[i] = columns[i].getWidth();
				xlen += columnWidths[i];
			}

			// A width of 0 marks a column as auto whether or not it is relative.
			if (columns[i].getWidth() == 0)
				toAuto++;
		}

		if (xlen > availWidth)
			throw new PDFInvalidFlowLayoutException("Table layout cannot be performed because the column widths are larger than table width.");
		double totalLen = xlen;

		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isWidthRelativeToTable())  
				{
				columnWidths[i] = availWidth * columns[i].getWidth() / 100;
				totalLen += columnWidths[i];
			}
		}

		if (totalLen - availWidth > 0.1)
			throw new PDFInvalidFlowLayoutException("Table layout cannot be performed because the column widths are larger than table width.");

		if (toAuto > 0) {
			double a = (availWidth - totalLen) / toAuto;
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].getWidth() == 0)
					columnWidths[i] = a;
			}
		}
		
		return totalLen;
	}

	/**
	 * Starting at firstRowIndex, heights are reset to row minimums, then every visible cell is
	 * measured at the width of all columns it spans and raises its row. A cell spanning several
	 * rows does not raise its first row; its extra height is handled afterwards.
	 */
	private void computeRowHeights(double availHeight) {

		PDFFlowTableCell spanCell = null;

		// Row heights
		for (int rowIndex = firstRowIndex; rowIndex < layoutRows.size(); rowIndex++)
			rowHeights[rowIndex] = layoutRows.get(rowIndex).getMinHeight();

		for (int rowIndex = firstRowIndex; rowIndex < layoutRows.size(); rowIndex++) {
			double rh = rowHeights[rowIndex];
			double actualHeight = 0;
			for (int colIndex = 0; colIndex < columns.length; colIndex++) {
				PDFFlowTableCell cell = findCell(rowIndex, colIndex);
				if (cell != null) {
					double w = 0;
					int ce = Math.min(colIndex + cell.getColSpan(), columns.length);
					for (int i = colIndex; i < ce; i++) {
						w += columnWidths[i];
					}

					actualHeight = cell.measureHeight(w);

					if (spans.containsKey(cell)) {
						CellSpan span = spans.get(cell);
						span.width = w;
						span.height = 0;
						int re = Math.min(rowIndex + cell.getRowSpan(), layoutRows.size());
						for (int i = rowIndex; i < re; i++) {
							span.height += rowHeights[i];
						}
						// A span's height is the larger of its measured content and the rows it
						// covers.
						if (span.height < actualHeight) 
							span.height = actualHeight;
						if (span.rowSpan > 1) 
							actualHeight = 0;
					}

				}
				if (actualHeight > rh) 
					rh = actualHeight;
			}
			if (rh > rowHeights[rowIndex]) 
				rowHeights[rowIndex] = rh;

			// Clamp the row height to the row's maximum height
			if (rowHeights[rowIndex] > layoutRows.get(rowIndex).getMaxHeight() && layoutRows.get(rowIndex).getMaxHeight() > 0) {
				rowHeights[rowIndex] = layoutRows.get(rowIndex).getMaxHeight();
				layoutRows.get(rowIndex).setClipped(true);
			}
		}

		// When a span needs more than the rows it covers, the shortfall goes to its last row. Rows
		// of 20 and 20 under a span needing 55 turn the last row into 35; if the rows are already
		// taller, the span's height is raised instead.
		double sp = 0;
		for (HashMap.Entry<PDFFlowTableCell, CellSpan> item : spans.entrySet()) {
			CellSpan smap = item.getValue();
			sp = 0;
			for (int i = smap.row; i < smap.row + smap.rowSpan; i++) {
				sp += rowHeights[i];
			}
			if (smap.height < sp)
				smap.height = sp;
			else {
				rowHeights[smap.row + smap.rowSpan - 1] = rowHeights[smap.row + smap.rowSpan - 1] + smap.height - sp;
			}
		}
	}

	/**
	 * Shifts the tail one slot: [10,20,30] with index 1 and value 0 becomes [10,0,20,30].
	 */
	private void insertRowHeight(int rowIndex, double value) {
		double[] newArray = new double[rowHeights.length + 1];

		System.arraycopy(rowHeights, 0, newArray, 0, rowIndex);
		System.arraycopy(rowHeights, rowIndex, newArray, rowIndex + 1, rowHeights.length - rowIndex);

		newArray[rowIndex] = value;
		rowHeights = newArray;
	}

	/**
	 * The continuation row starts with the same free, covered and origin pattern as the row it
	 * continues.
	 */
	private void insertSpanMaskRow(int rowIndex) {
		byte[] array = new byte[columns.length];

		System.arraycopy(spanMask.get(rowIndex), 0, array, 0, array.length);
		spanMask.add(rowIndex + 1, array);
	}

	/**
	 * In the continuation row, the first covered slot after a free slot, or at the start, becomes
	 * an origin, because the rest of a split span begins there. [1,1,0] becomes [2,1,0], and
	 * [2,1,0,1] becomes [2,1,0,2].
	 */
	private void adjustSpanMaskRow(int rowIndex) {
		byte[] sm = spanMask.get(rowIndex + 1);
		boolean cs = true;
		for (int i = 0; i < sm.length; i++) {
			if (sm[i] == 2)
				cs = false;
			if (sm[i] == 1 && cs) {
				sm[i] = 2;
				cs = false;
			}
			if (sm[i] == 0) {
				cs = true;
			}
		}
	}

	/**
	 * Spans crossing rowIndex are split into a part ending at this row and a part starting on the
	 * next; all other spans are kept. When a row split already inserted a row, spans below it
	 * shift down one row. A span whose last row is rowIndex (and not its first) is kept whole
	 * unless the row was split.
	 */
	private boolean splitRowSpan(int rowIndex, boolean rowSplit, double rowAvailHeight) {
		boolean spanSplit = rowSplit;
		HashMap<PDFFlowTableCell, CellSpan> newSpans = new HashMap<PDFFlowTableCell, CellSpan>();

		ArrayList<CellSpan> toSplit = new ArrayList<CellSpan>();
		for (HashMap.Entry<PDFFlowTableCell, CellSpan> item : spans.entrySet()) {
			CellSpan smap = item.getValue();

			if (smap.row <= rowIndex && rowIndex < smap.row + smap.rowSpan) {
				if (!(rowIndex == smap.row + smap.rowSpan - 1 && rowIndex != smap.row && rowSplit == false)) {
					toSplit.add(smap);
					continue;
				}
			} else if (smap.row > rowIndex) {
				if (rowSplit)
					smap.row++;
			}

			newSpans.put(item.getKey(), item.getValue());
		}

		// Sorting by column lets the i-th split span match the i-th origin in the continuation
		// mask row below.
		toSplit.sort(new ColumnOrder());
		for (int i = 0; i < toSplit.size(); i++) {
			CellSpan smap = toSplit.get(i);
			if (smap.row <= rowIndex && rowIndex < smap.row + smap.rowSpan) {
				double smapAvailHeight = 0;
				// The space for the first part is the height of the rows from the span's top
				// through rowIndex, capped at the space left when no row split happened.
				for (int j = smap.row; j <= rowIndex; j++) {
					smapAvailHeight += rowHeights[j];
				}
				if (!rowSplit && smapAvailHeight > rowAvailHeight) {
					smapAvailHeight = rowAvailHeight;
				}

				PDFFlowTableCell[] cells = smap.cell.split(smap.width, smapAvailHeight);

				// An empty first part is kept as a copy when the row was split; otherwise the span
				// is left whole and not split.
				if (cells[0] == null || cells[0].isEmptyContent()) {
					if (rowSplit)
						cells[0] = smap.cell.copy();
					else {
						newSpans.put(smap.cell, smap);
						continue;
					}
				}

				// Example: a span at row 3 with row span 4 split at row 4 gives a first part
				// spanning 2 rows and a second starting at row 5 with 2 rows, or 3 when a row
				// split inserted a continuation row.
				CellSpan smap1 = new CellSpan();
				smap1.cell = cells[0];
				smap1.column = smap.column;
				smap1.colSpan = smap.colSpan;
				smap1.row = smap.row;
				smap1.rowSpan = rowIndex - smap.row + 1;
				smap1.width = smap.width;
				smap1.height = smapAvailHeight;
				smap1.cell.setColSpan(smap1.colSpan);
				smap1.cell.setRowSpan(smap1.rowSpan);

				CellSpan smap2 = new CellSpan();
				smap2.cell = cells[1];
				smap2.column = smap.column;
				smap2.colSpan = smap.colSpan;
				smap2.row = rowIndex + 1;
				smap2.rowSpan = smap.rowSpan - smap1.rowSpan;
				// The second part always spans at least one row.
				if (rowSplit || smap2.rowSpan == 0)
					smap2.rowSpan++;
				smap2.width = smap.width;
				smap2.height = smap.height - smapAvailHeight;
				smap2.cell.setColSpan(smap2.colSpan);
				smap2.cell.setRowSpan(smap2.rowSpan);

				newSpans.put(cells[0], smap1);
				newSpans.put(cells[1], smap2);

				// The first span split without a row split inserts a continuation row after
				// rowIndex, with zero height, holding every cell of rowIndex except the span's own
				// cell.
				if (!rowSplit && !spanSplit) {
					spanSplit = true;
					rowHeights[rowIndex] = smapAvailHeight;
					insertSpanMaskRow(rowIndex);
					insertRowHeight(rowIndex + 1, 0);
					layoutRows.add(rowIndex + 1, new PDFFlowTableRow());
					for (int j = 0; j < layoutRows.get(rowIndex).getCells().size(); j++) {
						if (layoutRows.get(rowIndex).getCells().get(j) != smap.cell)
							layoutRows.get(rowIndex + 1).getCells().add(layoutRows.get(rowIndex).getCells().get(j));
					}
				}

				adjustSpanMaskRow(rowIndex);

				// u tracks the cell-list index reached through origin and free slots; at the i-th
				// origin the second part is inserted there, padding the list with nulls if it is
				// shorter.
				byte[] sm = spanMask.get(rowIndex + 1);
				int u = -1;
				int q = 0;
				for (int j = 0; j < sm.length; j++) {
					if (sm[j] == 2) {
						u++;
						q++;
						if (i == q - 1) {
							while (u > layoutRows.get(rowIndex + 1).getCells().size()) {
								layoutRows.get(rowIndex + 1).getCells().add(null);
							}
							layoutRows.get(rowIndex + 1).getCells().add(u, smap2.cell);
						}
					}
					if (sm[j] == 0)
						u++;
				}

				// The first part takes the original cell's place. When the span starts on an
				// earlier row, that row is copied before the change, so the row object it replaces
				// is not edited.
				if (smap.row == rowIndex) {
					int idx = layoutRows.get(rowIndex).getCells().indexOf(smap.cell);
					layoutRows.get(rowIndex).getCells().set(idx, smap1.cell);
				} else {
					PDFFlowTableRow newRow = layoutRows.get(smap.row).copy();
					int idx = layoutRows.get(smap.row).getCells().indexOf(smap.cell);
					layoutRows.setItem(smap.row, newRow);
					newRow.getCells().set(idx, smap1.cell);
				}
			}
		}

		// After an inserted continuation row, spans below it move down one row. This walks the old
		// map, whose kept entries are the same objects held by newSpans, while newly created parts
		// are not shifted.
		if (!rowSplit && spanSplit) {
			for (HashMap.Entry<PDFFlowTableCell, CellSpan> item : spans.entrySet()) {
				CellSpan smap = item.getValue();
				if (smap.row > rowIndex) 
					smap.row++;
			}
		}

		spans = newSpans;

		return spanSplit;
	}

	/**
	 * Orders spans by ascending column index.
	 */
	class ColumnOrder implements Comparator<CellSpan> {
		@Override
		public int compare(CellSpan x, CellSpan y) {
			if (x.column < y.column)
				return -1;
			if (x.column > y.column)
				return 1;
			return 0;
		}
	}

	/**
	 * Row and column index into layoutRows and columns, spans clipped to the grid, and width and
	 * height as set by computeRowHeights or splitting.
	 */
	class CellSpan {
		PDFFlowTableCell cell;
		int row;
		int column;
		int rowSpan;
		int colSpan;
		double width;
		double height;
	}

	/**
	 * A slot inside a span yields the spanning cell at its origin and null elsewhere. Otherwise
	 * the list index is the number of non-covered slots up to colIndex: with mask [2,1,0], column
	 * 2 maps to cells[1]. Null is also returned when the list is shorter.
	 */
	private PDFFlowTableCell findCell(int rowIndex, int colIndex) {

		PDFFlowTableCell result = null;

		// First check if there is a span cell located at rowIndex and colIndex
		for (HashMap.Entry<PDFFlowTableCell, CellSpan> item : spans.entrySet()) {
			if (rowIndex >= item.getValue().row && rowIndex < item.getValue().row + item.getValue().rowSpan && colIndex >= item.getValue().column
					&& colIndex < item.getValue().column + item.getValue().colSpan) {
				if (rowIndex == item.getValue().row && colIndex == item.getValue().column) {
					return item.getKey();
				} else {
					return null;
				}
			}
		}

		if (rowIndex < layoutRows.size() && colIndex < columns.length) {
			int s = -1;
			for (int i = 0; i <= colIndex; i++) {
				if (spanMask.get(rowIndex)[i] != 1)
					s++;
			}
			if (s >= 0 && s < layoutRows.get(rowIndex).getCells().size())
				result = layoutRows.get(rowIndex).getCells().get(s);
		}

		return result;
	}

	/**
	 * Inverse of findCell: counts origin and free slots until the cell's list index is reached and
	 * returns that column, or -1 when the row runs out of columns first.
	 */
	int getCellColumn(PDFFlowTableCell cell) {
		int r = layoutRows.indexOf(cell.getRow());
		int c = cell.getRow().getCells().indexOf(cell);
		int result = -1;
		int i = 0;
		for (; i < columns.length; i++) {
			if (spanMask.get(r)[i] == 2 || spanMask.get(r)[i] == 0)
				result++;
			if (result == c && spanMask.get(r)[i] != 1)
				break;
		}
		if (i < columns.length)
			return i;
		else
			return -1;
	}

	/**
	 * Splits each visible non-spanning cell at rowAvailHeight into two rows. Spanning cells stay
	 * whole in the first row and get no slot in the second, since splitRowSpan handles them.
	 */
	PDFFlowTableRow[] splitRow(PDFFlowTableRow row, double rowAvailHeight) {
		PDFFlowTableRow row1 = new PDFFlowTableRow();
		PDFFlowTableRow row2 = new PDFFlowTableRow();
		row1.setBackground(row.getBackground());
		row2.setBackground(row.getBackground());

		int rowIndex = row.getTable().layoutRows.indexOf(row);
		boolean canSplit = false;
		for (int i = 0; i < columns.length; i++) {
			PDFFlowTableCell cell = findCell(rowIndex, i);
			if (cell != null) {
				CellSpan smap = null;

				double cellWidth = columnWidths[i];
				if (spans.containsKey(cell)) {
					smap = spans.get(cell);
					cellWidth = smap.width;
				}

				int idx = layoutRows.get(rowIndex).getCells().indexOf(cell);

				PDFFlowTableCell[] split;
				// Spanning cells and null entries are not split here.
				if (row.getCells().get(idx) != null && smap == null) 
					split = row.getCells().get(idx).split(cellWidth, rowAvailHeight);
				else 
					split = new PDFFlowTableCell[] { null, null };

				// The split is used only if at least one first part has content.
				if (split[0] != null) 
					canSplit = canSplit || !split[0].isEmptyContent();

				if (smap != null)
					split[0] = smap.cell;

				row1.getCells().add(split[0]);
				if (smap == null) 
					row2.getCells().add(split[1]);
			}
		}

		PDFFlowTableRow[] result = new PDFFlowTableRow[2];
		// The first row loses bottom borders and the second row top borders, so no border line is
		// drawn where the row breaks.
		if (canSplit) {
			result[0] = row1;
			for (int r = 0; r < row1.getCells().size(); r++) {
				if (row1.getCells().get(r) != null && row1.getCells().get(r).getBorders() != null && row1.getCells().get(r).getBorders().getBottom() != null) {
					row1.getCells().get(r).getBorders().setBottom(null);
					row1.getCells().get(r).getBorders().setBottomEnabled(false);
				}
			}

			result[1] = row2;
			for (int r = 0; r < row2.getCells().size(); r++) {
				if (row2.getCells().get(r) != null && row2.getCells().get(r).getBorders() != null && row2.getCells().get(r).getBorders().getTop() != null) {
					row2.getCells().get(r).getBorders().setTop(null);
					row2.getCells().get(r).getBorders().setTopEnabled(false);
				}
			}
		} else {
			// Without content on the first part, no split happens; the whole row goes on and its
			// cells are pointed back to it.
			result[0] = null;
			result[1] = row;
			for (int i = 0; i < row.getCells().size(); i++) {
				if (row.getCells().get(i) != null) {
					row.getCells().get(i).setRow(row);
				}
			}
		}

		return result;
	}

	/**
	 * Unlike findCell, any slot inside a span returns the spanning cell. Otherwise the column is
	 * used directly as an index into the rows list, with no mask lookup.
	 */
	private PDFFlowTableCell findRowCell(int rowIndex, int colIndex) {
		PDFFlowTableCell result = null;

		// First check if there is a span cell located at rowIndex and colIndex
		for (HashMap.Entry<PDFFlowTableCell, CellSpan> item : spans.entrySet()) {
			CellSpan smap = item.getValue();
			if (rowIndex >= smap.row && rowIndex < smap.row + smap.rowSpan && colIndex >= smap.column && colIndex < smap.column + smap.colSpan) {
				return item.getKey();
			}
		}

		if (rowIndex < rows.size() && colIndex < columns.length)
			if (colIndex >= 0 && colIndex < rows.get(rowIndex).getCells().size())
				result = rows.get(rowIndex).getCells().get(colIndex);

		return result;
	}

	@Override
	void appendStructure(PDFStructureElement parent) {
		if (structureElement == null)
			structureElement = new PDFStructureElement("Table");
		parent.appendChild(structureElement);

		for (int r = 0; r < headerContent.getRows().size(); r++) {
			PDFFlowTableRow row = headerContent.getRow(r);
			row.appendTo(structureElement);
			for (int c = 0; c < row.getCells().size(); c++) {
				if (row.getCell(c) != null) {
					PDFStructureElement th = new PDFStructureElement("TH");
					// The ID is built from the element's hash code so cells can refer to it.
					th.setID("TH" + th.hashCode());
					String previousCellID = null;
					// Header cells below the first header row pass along the ID of the header cell
					// found at the same column one row up.
					if (r > 0) {
						PDFFlowTableCell previousCell = headerContent.findRowCell(r - 1, c);
						if (previousCell != null)
							previousCellID = previousCell.getStructureElement().getID();
					}

					row.getCell(c).appendStructure(row.getStructureElement(), th, previousCellID);
				}
			}
		}

		for (int r = 0; r < rows.size(); r++) {
			PDFFlowTableRow row = rows.get(r);
			row.appendTo(structureElement);
			for (int c = 0; c < row.getCells().size(); c++) {
				if (row.getCell(c) != null) {
					String previousCellID = null;
					// Body cells pass along the ID of the cell in the last header row at the same
					// index, linking data cells to their column header.
					if (!headerContent.getRows().isEmpty()) {
						PDFFlowTableCell previousCell = headerContent.findRowCell(headerContent.getRows().size() - 1, c);
						if (previousCell != null)
							previousCellID = previousCell.getStructureElement().getID();
					}
					row.getCell(c).appendStructure(row.getStructureElement(), new PDFStructureElement("TD"), previousCellID);
				}
			}
		}
	}
}
