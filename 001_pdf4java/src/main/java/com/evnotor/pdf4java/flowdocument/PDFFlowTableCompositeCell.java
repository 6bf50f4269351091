/*
 * Keeps an ordered list of flow contents inside a table cell and stacks them downward. The cell's
 * height is the sum of each content's height at the inner width, plus the cell's margins and half
 * of each horizontal border. Splitting gives each content whatever height the earlier contents
 * left; the first content that does not fit is divided, and every content after it goes to the
 * second part. Drawing resets each content, lays it out in the space that remains and then moves
 * down by the height it used.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFCanvas;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;

import java.util.ArrayList;

/// Table cell holding flow content laid out from top to bottom.
public class PDFFlowTableCompositeCell extends PDFFlowTableCell
{
    /**
     * getContent returns this list itself, so callers fill the cell by adding to it.
     */
    private ArrayList<PDFFlowContent> content = new ArrayList<PDFFlowContent>();

    public PDFFlowTableCompositeCell()
    {
    }

    public ArrayList<PDFFlowContent> getContent()
    {
        return content;
    }

    @Override
    boolean isSplittable()
    {
        return true;
    }

    @Override
    PDFFlowTableCell copy()
    {
        PDFFlowTableCompositeCell cell = new PDFFlowTableCompositeCell();
        cell.copyLayout(this);
        // The new cell gets its own list, but the list holds the same content objects as the
        // source.
        cell.content.addAll(content);
        return cell;
    }

    @Override
    PDFFlowTableCell copyWithoutContent()
    {
        PDFFlowTableCompositeCell cell = new PDFFlowTableCompositeCell();
        cell.copyLayout(this);
        return cell;
    }

    /// The heights of the contents one under the other, with the margins and borders.
    @Override
    double computeHeight(double width)
    {
        double height = innerMargins.getTop() + innerMargins.getBottom() + half(getCellTopBorder()) + half(getCellBottomBorder());
        for (PDFFlowContent flowContent : content)
        {
            // Each content is measured at the inner width, so the cell's margins and borders are
            // counted once for the whole cell rather than once for each content.
            height += flowContent.getContentHeight(innerWidth(width), true);
        }
        return height;
    }

    /// The contents that fit the height go to the first part; the content crossing it is split.
    @Override
    PDFFlowTableCell[] split(double width, double height)
    {
        PDFFlowTableCompositeCell first = (PDFFlowTableCompositeCell) copyWithoutContent();
        PDFFlowTableCompositeCell second = (PDFFlowTableCompositeCell) copyWithoutContent();
        // The starting budget for the contents is the height less the top margin and half the top
        // border. The bottom margin and border are not taken off here.
        double left = height - innerMargins.getTop() - half(getCellTopBorder());
        for (PDFFlowContent flowContent : content)
        {
            // Once anything has gone to the second part, each later content follows it whole, so
            // the order is kept across the split.
            if (!second.content.isEmpty())
            {
                second.content.add(flowContent);
                continue;
            }
            PDFFlowContent[] parts = flowContent.splitAt(innerWidth(width), left);
            if (parts[0] != null)
            {
                first.content.add(parts[0]);
                // The budget shrinks by the height of the piece that fit, so the next content is
                // split against what is left. Example: with height 100, top margin 3 and top
                // border 4, left starts at 95; a 30-high piece leaves 65.
                left -= parts[0].getContentHeight(innerWidth(width), true);
            }
            if (parts[1] != null)
            {
                second.content.add(parts[1]);
            }
        }
        return splitParts(first, first.content.isEmpty(), second, second.content.isEmpty());
    }

    /// Lays the contents out from the top, each in the height the others leave.
    @Override
    void draw(PDFCanvas canvas, int level, double x, double y, double width, double height)
    {
        drawBackground(canvas, level, x, y, width, height);
        drawBorders(canvas, getCellTopBorder(), getCellRightBorder(), getCellBottomBorder(), getCellLeftBorder(), x, y, width, height);
        double left = x + innerMargins.getLeft() + half(getCellLeftBorder());
        double top = y + innerMargins.getTop() + half(getCellTopBorder());
        double bottom = y + height - innerMargins.getBottom() - half(getCellBottomBorder());
        PDFDisplayRectangle[] rectangles = { new PDFDisplayRectangle(), new PDFDisplayRectangle(), new PDFDisplayRectangle() };
        double[] used = new double[1];
        for (PDFFlowContent flowContent : content)
        {
            flowContent.resetLayout();
            // A negative result means not even part of this content fits in the remaining height,
            // so it and all later contents are left undrawn.
            if (flowContent.layoutContent(left, top, innerWidth(width), bottom - top, rectangles, used) < 0)
            {
                break;
            }
            flowContent.draw(canvas, left, top, innerWidth(width), bottom - top, rectangles);
            // used[0] holds the height the content just took, which moves the next content's top
            // below it.
            top += used[0];
        }
    }
}
