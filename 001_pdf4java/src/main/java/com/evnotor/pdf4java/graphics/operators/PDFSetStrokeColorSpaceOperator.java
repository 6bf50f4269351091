/*
 * Keeps a CS operator: the name of the new stroke color space and, when the caller has it, the
 * resolved color space.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;

/// The CS operator.
public class PDFSetStrokeColorSpaceOperator extends PDFContentStreamOperator
{
    private final PDFCosName colorSpaceID;
    private PDFColorSpace colorSpace;

    /**
     * This constructor leaves colorSpace null, so getColorSpace returns null unless the
     * two-argument constructor was used.
     */
    public PDFSetStrokeColorSpaceOperator(PDFCosName colorSpaceID)
    {
        super(PDFContentStreamOperatorType.SET_STROKE_COLORSPACE);
        this.colorSpaceID = colorSpaceID;
    }

    public PDFSetStrokeColorSpaceOperator(PDFCosName colorSpaceID, PDFColorSpace colorSpace)
    {
        super(PDFContentStreamOperatorType.SET_STROKE_COLORSPACE);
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
