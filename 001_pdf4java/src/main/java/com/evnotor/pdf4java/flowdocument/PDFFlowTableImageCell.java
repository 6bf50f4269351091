/*
 * Lays out and draws a table cell that holds a single image, and breaks such a cell across pages.
 * computeHeight works out the cell height for a column width through layoutImage, which fits the
 * requested image size or the image's aspect ratio into the width left after the inner margins and
 * half of each side border; the size is kept in displaySize. draw then uses that size to place,
 * align and clip the image and to tag it in the logical structure. split never divides the image:
 * it returns two copies, and the image stays in only one of them.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFGraphicAlign;
import com.evnotor.pdf4java.graphics.PDFPath;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFSize;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.images.PDFImage;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElementAttribute;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElementAttributeCollection;

/**
 * Both imageWidth and imageHeight start at 0, which means no size was requested; the image's
 * proportions then decide the display size.
 */
public class PDFFlowTableImageCell extends PDFFlowTableCell {
	private PDFImage image;
	private double imageWidth;
	private double imageHeight;
	/**
	 * Display size worked out for the last layout width; draw reads it, so computeHeight has to
	 * run for the current width first.
	 */
	private PDFSize displaySize;
	/**
	 * Width seen by the last layoutImage call; a repeated call with the same width returns early
	 * and keeps displaySize.
	 */
	private double cachedWidth;

	public PDFFlowTableImageCell() {
		this((PDFImage)null);
	}
	
	public PDFFlowTableImageCell(PDFImage image) {
		this.image = image;			
		this.displaySize = new PDFSize();
	}

	/**
	 * The image object itself is shared, not copied; margins, borders and displaySize are copied.
	 * cachedWidth is not copied, so the copy runs its first layout again.
	 */
	public PDFFlowTableImageCell(PDFFlowTableImageCell cell) {
		this.image = cell.image;
		this.imageWidth = cell.getImageWidth();
		this.imageHeight = cell.imageHeight;
		this.background = cell.getBackground();
		this.innerMargins = new PDFFlowContentMargins(cell.getInnerMargins());
		if (cell.getBorders() != null) {
			this.borders = new PDFFlowContentBorders(cell.getBorders());
			this.borderSource = cell.getBorderSource();
		}
		this.horizontalAlign = cell.getHorizontalAlign();
		// The copy keeps the alignment values it read from the source instead of inheriting them.
		this.inheritHorizontalAlign = false;
		this.verticalAlign = cell.getVerticalAlign();
		this.inheritVerticalAlign = false;
		// The computed display size is carried over so a split part can be drawn with the size
		// worked out for the original.
		this.displaySize = new PDFSize(cell.displaySize.getWidth(), cell.displaySize.getHeight());
		this.colSpan = cell.getColSpan();
		this.rowSpan = cell.getRowSpan();
		this.structureElement = cell.getStructureElement();
	}

	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#isSplittable()
	 */
	@Override
	boolean isSplittable() {
		// An image cannot be cut in two, so the row treats this cell as a single block.
		return false;
	}
	
	public PDFImage getContent() {
		return image;
	}
	
	public void setContent(PDFImage image) {
		this.image = image;
	}
		
	public double getImageWidth() {
		return imageWidth;
	}
	
	public void setImageWidth(double width) throws IllegalArgumentException {
		if (width < 0.0)
			throw new IllegalArgumentException("ImageWidth");
		
		this.imageWidth = width;			
	}
	
	public double getImageHeight() {
		return imageHeight;
	}
	
	public void setImageHeight(double height) throws IllegalArgumentException {
		if (height < 0.0)
			throw new IllegalArgumentException("ImageHeight");
		
		this.imageHeight = height;			
	}
	
	/**
	 * Computes the display size of the image for the given cell width,
	 * honoring the requested image size and the image aspect ratio.
	 */
	private void layoutImage(double width, double marginLeft, double marginRight) {
		// Cache check: a width equal to the last one keeps the current displaySize.
		if (width == this.cachedWidth)
			return;
		
		this.cachedWidth = width;
		// Space left for the image after the inner margins and half of each side border, for
		// example 120 - 5 - 5 - 0 - 0 = 110.
		double widthAux = width - innerMargins.getLeft() - innerMargins.getRight() - marginLeft - marginRight;
		
		// With both sides set, the height is used as given and only the width is limited to the
		// space.
		if (imageWidth > 0.0 && imageHeight > 0.0)
			displaySize = new PDFSize(Math.min(imageWidth, widthAux), imageHeight); 
		else if (image != null) {
			// Aspect ratio width/height, for example 2 for a 200x100 image.
			double ratio = (double)image.getWidth()/(double)image.getHeight();
			if (imageWidth > 0.0) {
				// Width set: the width is limited to the space and the height follows the ratio,
				// for example 50 gives 50x25 with ratio 2.
				displaySize = new PDFSize(Math.min(imageWidth, widthAux), 0);
				displaySize.setHeight(displaySize.getWidth()/ratio);
			} else if (imageHeight > 0.0) {
				// Height set: the width follows the ratio and is reduced if it is too wide, for
				// example height 80 gives width 160, which is cut to 110x55.
				displaySize = new PDFSize(imageHeight*ratio, imageHeight);
				if (displaySize.getWidth() > widthAux) {
					displaySize.setWidth(widthAux);
					displaySize.setHeight(displaySize.getWidth()/ratio);						
				}
			} else 
				displaySize = new PDFSize(widthAux, widthAux/ratio);  
		}
	}

	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#copy()
	 */
	@Override
	PDFFlowTableCell copy() {
		return new PDFFlowTableImageCell(this);
	}
	
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#copyWithoutContent()
	 */
	@Override
	PDFFlowTableCell copyWithoutContent() {
		PDFFlowTableImageCell cell = (PDFFlowTableImageCell)copy();
		// Same margins, borders and size as a copy, but with no image to draw.
		cell.image = null;
		return cell;
	}
		
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#computeHeight(double)
	 */
	@Override
	double computeHeight(double width) {			
		// The height is cached per width; a call with the same width returns the stored
		// layoutHeight.
		if (layoutWidth != width) {
			this.layoutWidth = width;
			this.layoutHeight = 0;
			
			PDFPen borderTop = getCellTopBorder();
			// Only half of a border pen lies inside the cell, because the stroke is centred on the
			// cell edge.
			double widthTop = borderTop != null ? borderTop.getWidth()/2 : 0;
			
			PDFPen borderRight = getCellRightBorder();
			double widthRight = borderRight != null ? borderRight.getWidth()/2 : 0;
			
			PDFPen borderBottom = getCellBottomBorder();
			double widthBottom = borderBottom != null ? borderBottom.getWidth()/2 : 0;
			
			PDFPen borderLeft = getCellLeftBorder();
			double widthLeft = borderLeft != null ? borderLeft.getWidth()/2 : 0;

			layoutImage(width, widthLeft, widthRight);
			// For example, image height 55, top and bottom margins of 5, and pens of width 2 (half
			// 1 each) give 55 + 10 + 1 + 1 = 67.
			this.layoutHeight = displaySize.getHeight() + innerMargins.getTop() + innerMargins.getBottom() + widthTop + widthBottom;
		}

		return layoutHeight;
	}
	
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#split(double, double)
	 */
	@Override
	PDFFlowTableCell[] split(double width, double height) {
		// The image is never divided: it goes entirely into the first or the second part.
		PDFFlowTableCell cell1 = null, cell2 = null;
		// The image goes into the first part only if the whole cell fits within the given
		// height; otherwise it moves entirely to the second part. The margin at the break is
		// zeroed on both parts so it is not counted twice.
		if (computeHeight(width) <= height) {
			// The first part holds the image and loses its bottom margin, where the break falls.
			cell1 = new PDFFlowTableImageCell(this);
			((PDFFlowTableImageCell)cell1).getInnerMargins().setBottom(0);
			((PDFFlowTableImageCell)cell1).setColSpan(colSpan);
			((PDFFlowTableImageCell)cell1).setRowSpan(rowSpan);
			
			// The second part has no image and is flagged as the empty remainder.
			cell2 = new PDFFlowTableImageCell(this);
			((PDFFlowTableImageCell)cell2).image = null;
			((PDFFlowTableImageCell)cell2).getInnerMargins().setTop(0);
			((PDFFlowTableImageCell)cell2).setColSpan(colSpan);
			((PDFFlowTableImageCell)cell2).setRowSpan(rowSpan);
			((PDFFlowTableImageCell)cell2).setEmptySplitPart(true);
		} else {
			// The cell does not fit, so the first part is left empty and the image moves to the
			// next part.
			cell1 = new PDFFlowTableImageCell(this);
			((PDFFlowTableImageCell)cell1).image = null;
			((PDFFlowTableImageCell)cell1).getInnerMargins().setBottom(0);
			((PDFFlowTableImageCell)cell1).setColSpan(colSpan);
			((PDFFlowTableImageCell)cell1).setRowSpan(rowSpan);			
			((PDFFlowTableImageCell)cell1).setEmptySplitPart(true);
			
			cell2 = new PDFFlowTableImageCell(this);
			((PDFFlowTableImageCell)cell2).getInnerMargins().setTop(0);
			((PDFFlowTableImageCell)cell2).setColSpan(colSpan);
			((PDFFlowTableImageCell)cell2).setRowSpan(rowSpan);
		} 
	
		// Both parts share the original structure element, so the tagged content stays one table
		// cell.
		cell1.setStructureElement(this.structureElement);
		cell2.setStructureElement(this.structureElement);
		
		return new PDFFlowTableCell[] { cell1, cell2 };
	}
			
	/* (non-Javadoc)
	 * @see com.evnotor.pdf4java.flowdocument.PDFFlowTableCell#draw(com.evnotor.pdf4java.graphics.PDFCanvas, int, double, double, double, double)
	 */
	@Override
	void draw(PDFCanvas gc, int level, double x, double y, double width, double height) {			
		// Background and borders are drawn before the image so the image is painted on top.
		drawBackground(gc, level, x, y, width, height);
		
		PDFPen borderTop = getCellTopBorder();
		double widthTop = borderTop != null ? borderTop.getWidth()/2 : 0;
		
		PDFPen borderRight = getCellRightBorder();
		double widthRight = borderRight != null ? borderRight.getWidth()/2 : 0;
		
		PDFPen borderBottom = getCellBottomBorder();
		double widthBottom = borderBottom != null ? borderBottom.getWidth()/2 : 0;
		
		PDFPen borderLeft = getCellLeftBorder();
		double widthLeft = borderLeft != null ? borderLeft.getWidth()/2 : 0;

		drawBorders(gc, borderTop, borderRight, borderBottom, borderLeft, x, y, width, height);
		
		if (image != null) {

			// Default (near) position: top-left corner inside the margins and half border widths.
			double x1 = x + innerMargins.getLeft() + widthLeft;
			double y1 = y + innerMargins.getTop() + widthTop;

			PDFGraphicAlign align = getActualHorizontalAlign(level); 
			switch(align) {
			case CENTER:
				// Centring uses the full cell width and ignores margins and borders.
				x1 = x + width/2 - displaySize.getWidth()/2;
				break;
			case FAR:
				x1 = x + width - innerMargins.getRight() - widthRight - displaySize.getWidth();
				break;
			default:
				break;
			}

			align = getActualVerticalAlign(level);
			switch(align) {
			case CENTER:
				y1 = y + height/2 - displaySize.getHeight()/2;
				break;
			case FAR:
				y1 = y + height - innerMargins.getBottom() - widthBottom - displaySize.getHeight();
				break;
			default:
				break;
			}

			PDFStructureElement imgse = null;
			
			// Tagging happens only when the cell has a structure element. The image's own element
			// is reused; otherwise a Figure element is created and begun on the canvas.
			if (this.structureElement != null) {
				if (image.getStructureElement() != null) {
					imgse = image.getStructureElement();
				} else {
					imgse = new PDFStructureElement("Figure");
					imgse.setActualText("Image");
					imgse.setAlternateDescription("Image");
					gc.beginStructureElement(imgse);
				}
				this.structureElement.appendChild(imgse);
			}

			// Clip the image when it is taller than the available height.
			double innerHeight = height - innerMargins.getTop() - innerMargins.getBottom() - widthTop - widthBottom;
			if (innerHeight < displaySize.getHeight()) {
				// The clip sits in its own saved graphics state, so it ends once the state is
				// restored after the image is drawn.
				gc.saveGraphicsState();
				PDFPath path = new PDFPath();
				path.addRectangle(x1, y1, displaySize.getWidth(), innerHeight);
				gc.setClip(path);							
			}
			
			gc.drawImage(image, x1, y1, displaySize.getWidth(), displaySize.getHeight());
										
			if (innerHeight < displaySize.getHeight())
				gc.restoreGraphicsState();

			if (imgse != null) {

				// The image's bounding box, in standard page coordinates, is added to the element
				// as a BBox attribute.
				PDFPage page = (PDFPage)gc.getContainer(); 
				if (page != null) {
					PDFStandardRectangle imgrect = page.convertDisplayRectangleToStandardRectangle(new PDFDisplayRectangle(x1, y1, displaySize.getWidth(), displaySize.getHeight()));
					PDFStructureElementAttribute attbbox = new PDFStructureElementAttribute();
					attbbox.getCosAttribute().put(PDFCosNames.BBox, imgrect.getCosRectangle());

					if (imgse.getAttributes() == null)
						imgse.setAttributes(new PDFStructureElementAttributeCollection());
					imgse.getAttributes().add(attbbox);
				}
				
				// The element is ended only when it was begun here, so every beginStructureElement
				// is matched.
				if (this.image.getStructureElement() == null)
					gc.endStructureElement();
			}
		}
	}
}
