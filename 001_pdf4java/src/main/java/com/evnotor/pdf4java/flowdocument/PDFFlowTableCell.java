package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElementAttribute;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElementAttributeCollection;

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
        return computeHeight(width);
    }

    /// Actual borders of each side: a side switched off in the cell's borders has none, a side
    /// without a pen takes the table's border pen, and so does every side of a cell without borders.
    PDFPen getCellTopBorder()
    {
        return borders == null ? tableBorder() : side(borders.getTop(), borders.isTopEnabled());
    }

    PDFPen getCellRightBorder()
    {
        return borders == null ? tableBorder() : side(borders.getRight(), borders.isRightEnabled());
    }

    PDFPen getCellBottomBorder()
    {
        return borders == null ? tableBorder() : side(borders.getBottom(), borders.isBottomEnabled());
    }

    PDFPen getCellLeftBorder()
    {
        return borders == null ? tableBorder() : side(borders.getLeft(), borders.isLeftEnabled());
    }

    private PDFPen side(PDFPen pen, boolean enabled)
    {
        return !enabled ? null : pen != null ? pen : tableBorder();
    }

    private PDFPen tableBorder()
    {
        return row != null && row.getTable() != null ? row.getTable().getBorder() : null;
    }

    /// Half the width of a border pen: the part of the border inside the cell.
    static double half(PDFPen pen)
    {
        return pen != null ? pen.getWidth() / 2 : 0;
    }

    /// Width inside the margins and half borders of a cell of the given width.
    double innerWidth(double width)
    {
        return width - innerMargins.getLeft() - innerMargins.getRight() - half(getCellLeftBorder()) - half(getCellRightBorder());
    }

    /// Start of a piece of the given size aligned between start and end.
    static double align(PDFGraphicAlign align, double start, double end, double size)
    {
        return align == PDFGraphicAlign.CENTER ? (start + end - size) / 2 : align == PDFGraphicAlign.FAR ? end - size : start;
    }

    /// Actual alignments: the table's default cell gives its alignment to the cells that inherit
    /// it, and to all cells when its override flag is set. The level (column index) is not used.
    PDFGraphicAlign getActualHorizontalAlign(int level)
    {
        PDFFlowTableCell defaultCell = defaultCell();
        return defaultCell != null && (inheritHorizontalAlign || defaultCell.getHorizontalAlignOverride()) ? defaultCell.horizontalAlign : horizontalAlign;
    }

    PDFGraphicAlign getActualVerticalAlign(int level)
    {
        PDFFlowTableCell defaultCell = defaultCell();
        return defaultCell != null && (inheritVerticalAlign || defaultCell.getVerticalAlignOverride()) ? defaultCell.verticalAlign : verticalAlign;
    }

    private PDFFlowTableCell defaultCell()
    {
        PDFFlowTableCell defaultCell = row != null && row.getTable() != null ? row.getTable().getDefaultCell() : null;
        return defaultCell != this ? defaultCell : null;
    }

    /// Fills the cell with its background, or the row's when it has none.
    void drawBackground(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        PDFBrush brush = background != null ? background : row != null ? row.getBackground() : null;
        if (brush != null)
        {
            beginArtifact(canvas);
            canvas.drawRectangle(brush, x, y, width, height);
            endArtifact(canvas);
        }
    }

    /// Draws the sides whose pen is not null on the edges of the cell.
    void drawBorders(PDFCanvas canvas, PDFPen top, PDFPen right, PDFPen bottom, PDFPen left, double x, double y, double width, double height)
    {
        if (top == null && right == null && bottom == null && left == null)
        {
            return;
        }
        beginArtifact(canvas);
        if (top != null)
        {
            canvas.drawLine(top, x, y, x + width, y);
        }
        if (right != null)
        {
            canvas.drawLine(right, x + width, y, x + width, y + height);
        }
        if (bottom != null)
        {
            canvas.drawLine(bottom, x, y + height, x + width, y + height);
        }
        if (left != null)
        {
            canvas.drawLine(left, x, y, x, y + height);
        }
        endArtifact(canvas);
    }

    /// In tagged output backgrounds and borders are artifacts.
    private void beginArtifact(PDFCanvas canvas)
    {
        if (structureElement != null)
        {
            canvas.beginArtifactMarkedContent();
        }
    }

    private void endArtifact(PDFCanvas canvas)
    {
        if (structureElement != null)
        {
            canvas.endMarkedContent();
        }
    }

    /// Tags the cell: cellElement (TH or TD) goes under rowElement, pointing to the header cell headerCellId.
    void appendStructure(PDFStructureElement rowElement, PDFStructureElement cellElement, String headerCellId)
    {
        structureElement = cellElement;
        rowElement.appendChild(cellElement);
        if (headerCellId != null)
        {
            PDFCosArray headers = new PDFCosArray();
            headers.add(new PDFCosString(headerCellId));
            PDFStructureElementAttribute attribute = new PDFStructureElementAttribute();
            attribute.getCosAttribute().put(PDFCosNames.O, new PDFCosName("/Table"));
            attribute.getCosAttribute().put(new PDFCosName("/Headers"), headers);
            cellElement.setAttributes(new PDFStructureElementAttributeCollection());
            cellElement.getAttributes().add(attribute);
        }
    }

    /// Takes the layout settings of the cell: background, new margins and borders, alignments,
    /// spans and structure element.
    void copyLayout(PDFFlowTableCell cell)
    {
        background = cell.background;
        innerMargins = new PDFFlowContentMargins(cell.innerMargins);
        if (cell.borders != null)
        {
            borders = new PDFFlowContentBorders(cell.borders);
            borderSource = cell.borderSource;
        }
        horizontalAlign = cell.horizontalAlign;
        verticalAlign = cell.verticalAlign;
        inheritHorizontalAlign = cell.inheritHorizontalAlign;
        inheritVerticalAlign = cell.inheritVerticalAlign;
        colSpan = cell.colSpan;
        rowSpan = cell.rowSpan;
        structureElement = cell.structureElement;
    }

    /// Split of a cell whose content is never divided: the content goes whole into the first part
    /// when the cell fits the height, else into the second; the other part is empty.
    PDFFlowTableCell[] splitWhole(double width, double height)
    {
        boolean fits = computeHeight(width) <= height;
        PDFFlowTableCell first = fits ? copy() : copyWithoutContent();
        PDFFlowTableCell second = fits ? copyWithoutContent() : copy();
        return splitParts(first, !fits, second, fits);
    }

    /// The two parts of a split, without the margins at the cut, each marked when it holds nothing.
    static PDFFlowTableCell[] splitParts(PDFFlowTableCell first, boolean firstEmpty, PDFFlowTableCell second, boolean secondEmpty)
    {
        first.setEmptySplitPart(firstEmpty);
        second.setEmptySplitPart(secondEmpty);
        first.innerMargins.setBottom(0);
        second.innerMargins.setTop(0);
        return new PDFFlowTableCell[] { first, second };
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
