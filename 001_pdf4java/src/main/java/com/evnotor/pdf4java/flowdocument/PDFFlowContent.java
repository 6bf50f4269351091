package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

/// Base of the items a flow document lays out one after another: text, headings, tables, fixed pages.
/// The layout hooks are package-private, so only this package's classes derive from it.
public abstract class PDFFlowContent
{
    protected PDFBrush background;
    protected PDFFlowContentMargins outerMargins = new PDFFlowContentMargins(0);
    protected PDFFlowContentMargins innerMargins = new PDFFlowContentMargins(0);
    protected String destinationName;
    protected PDFStructureElement structureElement;
    /// Structure element the content is tagged under (set by the flow document).
    protected PDFStructureElement parentStructureElement;
    /// Width of the last measurement (NaN until measured) and the height found for it.
    protected double measuredWidth = Double.NaN;
    protected double measuredHeight;

    public PDFBrush getBackground()
    {
        return background;
    }

    public void setBackground(PDFBrush background)
    {
        this.background = background;
    }

    /// Margins outside the background.
    public PDFFlowContentMargins getOuterMargins()
    {
        return outerMargins;
    }

    public void setOuterMargins(PDFFlowContentMargins outerMargins)
    {
        this.outerMargins = outerMargins;
    }

    /// Margins between the background edge and the content.
    public PDFFlowContentMargins getInnerMargins()
    {
        return innerMargins;
    }

    public void setInnerMargins(PDFFlowContentMargins innerMargins)
    {
        this.innerMargins = innerMargins;
    }

    /// Name of the named destination added at the top of the content, or null.
    public String getDestinationName()
    {
        return destinationName;
    }

    public void setDestinationName(String destinationName)
    {
        this.destinationName = destinationName;
    }

    public void setStructureElement(PDFStructureElement structureElement)
    {
        this.structureElement = structureElement;
    }

    void setParentStructureElement(PDFStructureElement parentStructureElement)
    {
        this.parentStructureElement = parentStructureElement;
    }

    public PDFGraphicAlign getHorizontalAlign()
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Height of the whole content, margins included, when laid out at the given width.
    public double getContentHeight(double availWidth)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Same as getContentHeight(double); with forceMeasure the cached measurement is not used.
    public double getContentHeight(double availWidth, boolean forceMeasure)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Lays out the next piece of the content in the given area; see layoutContent.
    /// Tags the content under the parent structure element on the first piece.
    int layout(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Draws the piece laid out last.
    void draw(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Adds the named destination destinationName (when set) on the page at the given top.
    protected void addNamedDestination(PDFPage page, double top)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    protected void onBeforeContentDraw(PDFPage page, PDFDisplayRectangle[] rectangles)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    protected void onAfterContentDraw(PDFPage page, PDFDisplayRectangle[] rectangles)
    {
        throw new UnsupportedOperationException("gap: flow");
    }

    /// Forgets the pieces laid out so far, so layout starts again from the beginning.
    abstract void resetLayout();

    /// Lays out the next piece in the given area. rectangles[0] receives the content area,
    /// rectangles[1] the box inside the outer margins, rectangles[2] the box with them;
    /// contentHeight[0] the height used. Returns 1 when the content is done, 0 when more follows,
    /// -1 when nothing fits.
    abstract int layoutContent(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight);

    /// Draws the piece laid out last into the rectangles layoutContent filled.
    abstract void drawContent(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles);

    /// Splits the content into the part that fits the given height and the rest (either may be null).
    abstract PDFFlowContent[] splitAt(double availWidth, double availHeight);

    /// Adds the content's structure elements under the given parent.
    abstract void appendStructure(PDFStructureElement parent);
}
