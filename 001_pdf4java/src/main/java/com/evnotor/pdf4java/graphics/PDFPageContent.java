package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.document.PDFSeparationInfo;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

/// The content of a page as a form XObject, to draw it on another page.
public class PDFPageContent extends PDFFormXObject
{
    private PDFSeparationInfo separationInfo;

    /// Creates the form from a page dictionary: its contents, resources and visible box.
    public PDFPageContent(PDFCosDictionary page)
    {
        super(createPageForm(page));
    }

    /// The form draws the visible box upright, as a viewer shows the rotated page, with its lower-left corner at the origin.
    private static PDFCosStream createPageForm(PDFCosDictionary page)
    {
        PDFCosStream form = new PDFCosStream();
        form.put(PDFCosNames.Type, PDFCosNames.XObject);
        form.put(PDFCosNames.Subtype, PDFCosNames.Form);
        PDFBlockStream content = new PDFBlockStream();
        PDFCosArray streams = PageUtils.getContentsArray(page);
        for (int i = 0; streams != null && i < streams.length(); i++)
        {
            PDFCosStream stream = streams.getAsCosStream(i, null);
            if (stream != null)
            {
                stream.getDecodedStream().writeTo(content);
                content.writeByte((byte)' ');
            }
        }
        form.setInternalStream(PDFFilter.flateEncode(content));
        form.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        form.put(PDFCosNames.Resources, PageUtils.getInheritedEntry(page, PDFCosNames.Resources));
        form.put(PDFCosNames.Group, page.get(PDFCosNames.Group));
        PDFCosArray box = PageUtils.getPageBox(page);
        double[] b = box != null ? box.toDoubleArray() : new double[] { 0, 0, 612, 792 };
        // the box's corners may come in any order: lower-left, then upper-right
        b = new double[] { Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.max(b[0], b[2]), Math.max(b[1], b[3]) };
        form.put(PDFCosNames.BBox, new PDFCosArray(b));
        PDFCosObject rotate = PageUtils.getInheritedEntry(page, PDFCosNames.Rotate);
        int rotation = rotate instanceof PDFCosNumber ? ((((int)((PDFCosNumber)rotate).getValue()) % 360) + 360) % 360 : 0;
        double[] matrix;
        if (rotation == 90)
            matrix = new double[] { 0, -1, 1, 0, -b[1], b[2] };
        else if (rotation == 180)
            matrix = new double[] { -1, 0, 0, -1, b[2], b[3] };
        else if (rotation == 270)
            matrix = new double[] { 0, 1, -1, 0, b[3], -b[0] };
        else
            matrix = new double[] { 1, 0, 0, 1, -b[0], -b[1] };
        form.put(PDFCosNames.Matrix, new PDFCosArray(matrix));
        return form;
    }

    /// Gets the width of the page as shown (a page turned by 90 or 270 degrees swaps its box's sides).
    @Override
    public double getWidth()
    {
        return getMatrix().getM12() != 0 ? super.getHeight() : super.getWidth();
    }

    /// Gets the height of the page as shown.
    @Override
    public double getHeight()
    {
        return getMatrix().getM12() != 0 ? super.getWidth() : super.getHeight();
    }

    /// Gets the separation information of the page, or null.
    public PDFSeparationInfo getSeparationInfo()
    {
        return separationInfo;
    }

    public void setSeparationInfo(PDFSeparationInfo value)
    {
        separationInfo = value;
    }
}
