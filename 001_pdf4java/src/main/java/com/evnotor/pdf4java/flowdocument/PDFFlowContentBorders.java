/*
 * Holds a pen and an on/off flag for each of the four sides. The pens start null and the flags
 * start true, and the copy constructor carries over all eight values. Nothing here ties a flag to
 * its pen, so a side can be enabled while its pen is still null.
 */
package com.evnotor.pdf4java.flowdocument;

import com.evnotor.pdf4java.graphics.PDFPen;

/// Pens of the four sides of a table cell, each with a flag telling whether that side is drawn.
public class PDFFlowContentBorders
{
    /**
     * Null until set; no setter here checks or replaces a null pen.
     */
    private PDFPen top;
    private PDFPen right;
    private PDFPen bottom;
    private PDFPen left;
    /**
     * Every side starts enabled, so a side is hidden only after its flag is set to false.
     */
    private boolean topEnabled = true;
    private boolean rightEnabled = true;
    private boolean bottomEnabled = true;
    private boolean leftEnabled = true;

    public PDFFlowContentBorders()
    {
    }

    /// Copy of the given borders; the pens are shared.
    public PDFFlowContentBorders(PDFFlowContentBorders borders)
    {
        this.top = borders.top;
        this.right = borders.right;
        this.bottom = borders.bottom;
        this.left = borders.left;
        // The flags are copied by value, so changing a flag on the copy leaves the original's
        // flags as they were.
        this.topEnabled = borders.topEnabled;
        this.rightEnabled = borders.rightEnabled;
        this.bottomEnabled = borders.bottomEnabled;
        this.leftEnabled = borders.leftEnabled;
    }

    public PDFPen getTop()
    {
        return top;
    }

    public void setTop(PDFPen top)
    {
        this.top = top;
    }

    public PDFPen getRight()
    {
        return right;
    }

    public void setRight(PDFPen right)
    {
        this.right = right;
    }

    public PDFPen getBottom()
    {
        return bottom;
    }

    public void setBottom(PDFPen bottom)
    {
        this.bottom = bottom;
    }

    public PDFPen getLeft()
    {
        return left;
    }

    public void setLeft(PDFPen left)
    {
        this.left = left;
    }

    public boolean isTopEnabled()
    {
        return topEnabled;
    }

    public void setTopEnabled(boolean topEnabled)
    {
        this.topEnabled = topEnabled;
    }

    public boolean isRightEnabled()
    {
        return rightEnabled;
    }

    public void setRightEnabled(boolean rightEnabled)
    {
        this.rightEnabled = rightEnabled;
    }

    public boolean isBottomEnabled()
    {
        return bottomEnabled;
    }

    public void setBottomEnabled(boolean bottomEnabled)
    {
        this.bottomEnabled = bottomEnabled;
    }

    public boolean isLeftEnabled()
    {
        return leftEnabled;
    }

    public void setLeftEnabled(boolean leftEnabled)
    {
        this.leftEnabled = leftEnabled;
    }
}
