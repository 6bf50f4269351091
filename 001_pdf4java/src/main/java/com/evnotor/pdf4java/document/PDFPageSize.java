/*
 * Defines five fixed page sizes in points and maps a measured width and height back to one of
 * them.
 */
package com.evnotor.pdf4java.document;

/// A predefined page size, in points.
public class PDFPageSize
{
    public static final PDFPageSize A3 = new PDFPageSize(842, 1191);
    public static final PDFPageSize A4 = new PDFPageSize(595, 842);
    public static final PDFPageSize A5 = new PDFPageSize(420, 595);
    public static final PDFPageSize LETTER = new PDFPageSize(612, 792);
    public static final PDFPageSize LEGAL = new PDFPageSize(612, 1008);

    /**
     * Search order for getPredefinedPageSize; orientation matters, so a landscape A4 of 842 by 595
     * matches no entry.
     */
    private static final PDFPageSize[] PREDEFINED = { A3, A4, A5, LETTER, LEGAL };

    private final double width;
    private final double height;

    private PDFPageSize(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    /// The predefined size of `width` by `height` points (to the nearest point), or null.
    public static PDFPageSize getPredefinedPageSize(double width, double height)
    {
        // Each side must lie strictly within 1 point: 595.4 by 841.2 gives A4, while 596 by 842
        // gives nothing, since a gap of exactly 1 fails.
        for (PDFPageSize size : PREDEFINED)
            if (Math.abs(size.width - width) < 1 && Math.abs(size.height - height) < 1)
                return size;
        return null;
    }
}
