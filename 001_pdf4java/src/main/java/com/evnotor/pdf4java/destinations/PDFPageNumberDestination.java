/*
 * Stores the target page as a number in element 0 of the destination array; the no-argument form
 * starts at page 0 with the default XYZ view.
 */
package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;

/// A destination that names its page by its 0-based number (destinations into other files).
public class PDFPageNumberDestination extends PDFPageDestination
{
    public PDFPageNumberDestination()
    {
        super(new PDFCosNumber(0));
    }

    public PDFPageNumberDestination(PDFCosArray cosDestination)
    {
        super(cosDestination);
    }

    public int getPageNumber()
    {
        PDFCosNumber number = cosDestination.getAsCosNumber(0, null);
        // A missing or non-number first element reads as 0, and the int cast truncates, so 2.7
        // gives 2.
        return number != null ? (int)number.getValue() : 0;
    }

    public void setPageNumber(int value)
    {
        cosDestination.set(0, new PDFCosNumber(value));
    }
}
