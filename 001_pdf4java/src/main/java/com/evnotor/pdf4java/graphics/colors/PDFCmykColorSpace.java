/*
 * Describes DeviceCMYK, written by its device name, with four components set through the SC/sc
 * operators instead of the base SCN/scn, and converted to RGB through PDFColorUtility.
 */
package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// The DeviceCMYK colour space.
public class PDFCmykColorSpace extends PDFColorSpace
{
    public PDFCmykColorSpace()
    {
        super("/DeviceCMYK", PDFCosNames.DeviceCMYK);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.CMYK;
    }

    @Override
    public int getColorComponentCount()
    {
        return 4;
    }

    @Override
    public PDFColor createColor(double[] components)
    {
        // Reads only the first four entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return new PDFCmykColor(components[0], components[1], components[2], components[3]);
    }

    @Override
    public String getStrokeOperator()
    {
        return "SC";
    }

    @Override
    public String getFillOperator()
    {
        return "sc";
    }

    /**
     * Each channel is (1 - ink)(1 - k), then clamped and rounded to a byte; for example c = 0.5, k
     * = 0.2 gives red 0.4, which becomes byte 102.
     */
    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        double[] result = new double[3];
        PDFColorUtility.convertCmykToRgb(components, offset, result);
        rgb[rgbOffset] = toByte(result[0]);
        rgb[rgbOffset + 1] = toByte(result[1]);
        rgb[rgbOffset + 2] = toByte(result[2]);
    }
}
