package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.destinations.PDFNamedDestination;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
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
        return PDFGraphicAlign.NEAR;
    }

    /// Height of the whole content, margins included, when laid out at the given width.
    public double getContentHeight(double availWidth)
    {
        if (measuredWidth != availWidth)
        {
            // laid out in a height nothing exceeds, so the whole content comes in one piece
            PDFDisplayRectangle[] rectangles = { new PDFDisplayRectangle(), new PDFDisplayRectangle(), new PDFDisplayRectangle() };
            double[] height = new double[1];
            resetLayout();
            layoutContent(0, 0, availWidth, Double.MAX_VALUE / 4, rectangles, height);
            resetLayout();
            measuredWidth = availWidth;
            measuredHeight = height[0];
        }
        return measuredHeight;
    }

    /// Same as getContentHeight(double); with forceMeasure the cached measurement is not used.
    public double getContentHeight(double availWidth, boolean forceMeasure)
    {
        if (forceMeasure)
        {
            measuredWidth = Double.NaN;
        }
        return getContentHeight(availWidth);
    }

    /// Lays out the next piece of the content in the given area; see layoutContent.
    /// Tags the content under the parent structure element on the first piece.
    int layout(double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles, double[] contentHeight)
    {
        if (parentStructureElement != null)
        {
            appendStructure(parentStructureElement);
            parentStructureElement = null;
        }
        return layoutContent(pageLeft, pageTop, availWidth, availHeight, rectangles, contentHeight);
    }

    /// Draws the piece laid out last.
    void draw(PDFCanvas canvas, double pageLeft, double pageTop, double availWidth, double availHeight, PDFDisplayRectangle[] rectangles)
    {
        drawContent(canvas, pageLeft, pageTop, availWidth, availHeight, rectangles);
    }

    /// Adds the named destination destinationName (when set) on the page at the given top.
    protected void addNamedDestination(PDFPage page, double top)
    {
        if (destinationName == null || page == null || page.getDocument() == null)
        {
            return;
        }
        // only the first piece of a content split over pages gets the destination
        PDFNamedDestinationCollection destinations = page.getDocument().getNamedDestinations();
        for (int i = 0; i < destinations.size(); i++)
        {
            if (destinationName.equals(destinations.get(i).getName()))
            {
                return;
            }
        }
        PDFPageDirectDestination destination = new PDFPageDirectDestination();
        destination.setPage(page);
        destination.setTop(page.getHeight() - top);
        PDFNamedDestination namedDestination = new PDFNamedDestination();
        namedDestination.setName(destinationName);
        namedDestination.setDestination(destination);
        destinations.add(namedDestination);
    }

    /// Called before and after each piece is drawn; nothing happens here, subclasses may add to it.
    protected void onBeforeContentDraw(PDFPage page, PDFDisplayRectangle[] rectangles)
    {
    }

    protected void onAfterContentDraw(PDFPage page, PDFDisplayRectangle[] rectangles)
    {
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
