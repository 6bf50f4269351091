/*
 * Keeps a page destination's view settings in fields mirrored into its COS array [page /Mode
 * values...]. The array-wrapping constructor parses the mode name and the numbers that mode uses.
 * Every setter then rebuilds everything after element 0 through writeView, so after any change the
 * array matches the fields. Element 0, the page, is only added by the page constructor and is
 * otherwise left to subclasses.
 */
package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

/// A destination on a page: the page (first array element, kept by the subclass) and how it is shown.
public abstract class PDFPageDestination extends PDFDestination
{
    /**
     * Subclasses read and replace element 0 here; getCosDestination returns this same object, so
     * holders of it see every rewrite.
     */
    protected final PDFCosArray cosDestination;
    /**
     * XYZ by default, so a new destination starts as [page /XYZ 0 0 0].
     */
    private PDFDestinationZoomMode zoomMode = PDFDestinationZoomMode.XYZ;
    private double left;
    private double top;
    private double right;
    private double bottom;
    private double zoom;

    /// A new destination array; `page` is its first element.
    protected PDFPageDestination(PDFCosObject page)
    {
        cosDestination = new PDFCosArray();
        cosDestination.add(page);
        // writeView appends the default mode and its zero values after the page.
        writeView();
    }

    /// A destination over an existing destination array.
    protected PDFPageDestination(PDFCosArray cosDestination)
    {
        this.cosDestination = cosDestination;
        PDFCosName mode = cosDestination.getAsCosName(1, null);
        // A missing or non-name second element is read as /XYZ, and fromString maps unknown names
        // to XYZ as well.
        zoomMode = PDFDestinationZoomMode.fromString(mode != null ? mode.getValue() : "/XYZ");
        switch (zoomMode)
        {
            // The XYZ layout is [page /XYZ left top zoom]; fields a mode does not list stay 0.
            case XYZ:
                left = number(2);
                top = number(3);
                zoom = number(4);
                break;
            case FIT_HORIZONTAL:
            case FIT_BOUNDING_BOX_HORIZONTAL:
                top = number(2);
                break;
            case FIT_VERTICAL:
            case FIT_BOUNDING_BOX_VERTICAL:
                left = number(2);
                break;
            // FitR lists its rectangle as left bottom right top: [p /FitR 10 20 300 400] gives
            // left 10, bottom 20, right 300, top 400.
            case FIT_RECTANGLE:
                left = number(2);
                bottom = number(3);
                right = number(4);
                top = number(5);
                break;
            // /Fit and /FitB carry no numbers.
            default:
                break;
        }
    }

    @Override
    public PDFDestinationType getType()
    {
        return PDFDestinationType.PAGE_DESTINATION;
    }

    @Override
    public PDFCosArray getCosDestination()
    {
        return cosDestination;
    }

    public PDFDestinationZoomMode getZoomMode()
    {
        return zoomMode;
    }

    public void setZoomMode(PDFDestinationZoomMode value)
    {
        zoomMode = value;
        writeView();
    }

    public double getLeft()
    {
        return left;
    }

    public void setLeft(double value)
    {
        left = value;
        writeView();
    }

    public double getTop()
    {
        return top;
    }

    public void setTop(double value)
    {
        top = value;
        writeView();
    }

    public double getRight()
    {
        return right;
    }

    public void setRight(double value)
    {
        right = value;
        writeView();
    }

    public double getBottom()
    {
        return bottom;
    }

    public void setBottom(double value)
    {
        bottom = value;
        writeView();
    }

    /// The zoom factor of an XYZ destination; 0 keeps the viewer's zoom.
    public double getZoom()
    {
        return zoom;
    }

    public void setZoom(double value)
    {
        zoom = value;
        writeView();
    }

    private double number(int index)
    {
        // A missing element or anything that is not a PDFCosNumber reads as 0.
        PDFCosObject value = index < cosDestination.length() ? cosDestination.get(index) : null;
        return value instanceof PDFCosNumber ? ((PDFCosNumber)value).getValue() : 0;
    }

    /// Rewrites the elements after the page from the zoom mode and its values.
    private void writeView()
    {
        // Trims back to the page element before re-adding, so switching from FitR to Fit drops the
        // four old numbers.
        while (cosDestination.length() > 1)
            cosDestination.removeAt(cosDestination.length() - 1);
        cosDestination.add(new PDFCosName(zoomMode.toString()));
        // Only the values the mode uses are written; the other fields keep their values and are
        // written again if the mode switches back.
        switch (zoomMode)
        {
            case XYZ:
                cosDestination.add(new PDFCosNumber(left));
                cosDestination.add(new PDFCosNumber(top));
                cosDestination.add(new PDFCosNumber(zoom));
                break;
            case FIT_HORIZONTAL:
            case FIT_BOUNDING_BOX_HORIZONTAL:
                cosDestination.add(new PDFCosNumber(top));
                break;
            case FIT_VERTICAL:
            case FIT_BOUNDING_BOX_VERTICAL:
                cosDestination.add(new PDFCosNumber(left));
                break;
            case FIT_RECTANGLE:
                cosDestination.add(new PDFCosNumber(left));
                cosDestination.add(new PDFCosNumber(bottom));
                cosDestination.add(new PDFCosNumber(right));
                cosDestination.add(new PDFCosNumber(top));
                break;
            default:
                break;
        }
    }
}
