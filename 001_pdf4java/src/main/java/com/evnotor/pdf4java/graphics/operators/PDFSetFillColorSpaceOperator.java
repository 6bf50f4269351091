/*
 * Keeps a cs operator: the name of the new fill color space and, when the caller has it, the
 * resolved color space.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;

/// The cs operator.
public class PDFSetFillColorSpaceOperator extends PDFContentStreamOperator
{
    private final PDFCosName colorSpaceID;
    private PDFColorSpace colorSpace;

    /**
     * This constructor leaves colorSpace null, so getColorSpace returns null unless the
     * two-argument constructor was used.
     */
    public PDFSetFillColorSpaceOperator(PDFCosName colorSpaceID)
    {
        super(PDFContentStreamOperatorType.SET_FILL_COLORSPACE);
        this.colorSpaceID = colorSpaceID;
    }

    public PDFSetFillColorSpaceOperator(PDFCosName colorSpaceID, PDFColorSpace colorSpace)
    {
        super(PDFContentStreamOperatorType.SET_FILL_COLORSPACE);
        this.colorSpaceID = colorSpaceID;
        this.colorSpace = colorSpace;
    }

    public PDFCosName getColorSpaceID()
    {
        return colorSpaceID;
    }

    public PDFColorSpace getColorSpace()
    {
        return colorSpace;
    }
}
