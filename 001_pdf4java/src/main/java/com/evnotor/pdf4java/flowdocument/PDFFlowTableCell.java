package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Base of the cells of a flow table. The layout hooks are package-private, so only this
/// package's classes derive from it.
public abstract class PDFFlowTableCell
{
    protected PDFBrush background;
    protected PDFFlowContentMargins innerMargins = new PDFFlowContentMargins(0);
    protected PDFFlowContentBorders borders;
    /// Where the borders were taken from; copied together with them.
    protected Object borderSource;
    protected PDFGraphicAlign horizontalAlign = PDFGraphicAlign.NEAR;
    protected PDFGraphicAlign verticalAlign = PDFGraphicAlign.NEAR;
    /// When true the actual alignment comes from the table rather than from this cell.
    protected boolean inheritHorizontalAlign;
    protected boolean inheritVerticalAlign;
    private boolean horizontalAlignOverride;
    private boolean verticalAlignOverride;
    protected int colSpan = 1;
    protected int rowSpan = 1;
    protected PDFStructureElement structureElement;
    /// Width of the last height computation (NaN until computed) and the height found for it.
    protected double layoutWidth = Double.NaN;
    protected double layoutHeight;
    private PDFFlowTableRow row;
    private boolean emptySplitPart;

    public PDFBrush getBackground()
    {
        return background;
    }

    public void setBackground(PDFBrush background)
    {
        this.background = background;
    }

    public PDFFlowContentMargins getInnerMargins()
    {
        return innerMargins;
    }

    public void setInnerMargins(PDFFlowContentMargins innerMargins)
    {
        this.innerMargins = innerMargins;
    }

    /// The cell's own borders, or null.
    public PDFFlowContentBorders getBorders()
    {
        return borders;
    }

    public void setBorders(PDFFlowContentBorders borders)
    {
        this.borders = borders;
    }

    Object getBorderSource()
    {
        return borderSource;
    }

    public PDFGraphicAlign getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public void setHorizontalAlign(PDFGraphicAlign horizontalAlign)
    {
        this.horizontalAlign = horizontalAlign;
    }

    public boolean getHorizontalAlignOverride()
    {
        return horizontalAlignOverride;
    }

    public void setHorizontalAlignOverride(boolean horizontalAlignOverride)
    {
        this.horizontalAlignOverride = horizontalAlignOverride;
    }

    public PDFGraphicAlign getVerticalAlign()
    {
        return verticalAlign;
    }

    public void setVerticalAlign(PDFGraphicAlign verticalAlign)
    {
        this.verticalAlign = verticalAlign;
    }

    public boolean getVerticalAlignOverride()
    {
        return verticalAlignOverride;
    }

    public void setVerticalAlignOverride(boolean verticalAlignOverride)
    {
        this.verticalAlignOverride = verticalAlignOverride;
    }

    /// Number of columns the cell covers.
    public int getColSpan()
    {
        return colSpan;
    }

    public void setColSpan(int colSpan)
    {
        this.colSpan = colSpan;
    }

    /// Number of rows the cell covers.
    public int getRowSpan()
    {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan)
    {
        this.rowSpan = rowSpan;
    }

    public PDFStructureElement getStructureElement()
    {
        return structureElement;
    }

    public void setStructureElement(PDFStructureElement structureElement)
    {
        this.structureElement = structureElement;
    }

    /// Row the cell belongs to; kept by the row's cell collection.
    public PDFFlowTableRow getRow()
    {
        return row;
    }

    void setRow(PDFFlowTableRow row)
    {
        this.row = row;
    }

    /// True for the part of a split that holds nothing.
    boolean isEmptyContent()
    {
        return emptySplitPart;
    }

    void setEmptySplitPart(boolean emptySplitPart)
    {
        this.emptySplitPart = emptySplitPart;
    }

    /// Height the cell needs at the given width.
    double measureHeight(double width)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Actual borders of each side, taking the table's borders into account; null when not drawn.
    PDFPen getCellTopBorder()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    PDFPen getCellRightBorder()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    PDFPen getCellBottomBorder()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    PDFPen getCellLeftBorder()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Actual alignments, taking inheritance into account.
    PDFGraphicAlign getActualHorizontalAlign(int level)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    PDFGraphicAlign getActualVerticalAlign(int level)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    void drawBackground(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    void drawBorders(PDFCanvas canvas, PDFPen top, PDFPen right, PDFPen bottom, PDFPen left, double x, double y, double width, double height)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Tags the cell: cellElement (TH or TD) goes under rowElement, pointing to the header cell headerCellId.
    void appendStructure(PDFStructureElement rowElement, PDFStructureElement cellElement, String headerCellId)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    abstract boolean isSplittable();

    abstract PDFFlowTableCell copy();

    /// Copy that keeps the layout settings but holds no content.
    abstract PDFFlowTableCell copyWithoutContent();

    /// Height of the cell at the given width, margins and half borders included.
    abstract double computeHeight(double width);

    /// Splits the cell into the part that fits the given height and the rest.
    abstract PDFFlowTableCell[] split(double width, double height);

    abstract void draw(PDFCanvas canvas, int level, double x, double y, double width, double height);
}
