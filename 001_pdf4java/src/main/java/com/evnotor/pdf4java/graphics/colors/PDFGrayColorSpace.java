/*
 * Describes the single-component DeviceGray colour space, named by "/DeviceGray" and its COS name.
 * It builds PDFGrayColor values from the first component and converts a gray level to RGB by
 * repeating one byte.
 */
package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// The DeviceGray colour space.
public class PDFGrayColorSpace extends PDFColorSpace
{
    public PDFGrayColorSpace()
    {
        super("/DeviceGray", PDFCosNames.DeviceGray);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.GRAY;
    }

    @Override
    public int getColorComponentCount()
    {
        return 1;
    }

    @Override
    public PDFColor createColor(double[] components)
    {
        return new PDFGrayColor(components[0]);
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

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        // The level is converted to a byte only once and then written three times, so rgb needs
        // three free slots from rgbOffset.
        byte gray = toByte(components[offset]);
        rgb[rgbOffset] = gray;
        rgb[rgbOffset + 1] = gray;
        rgb[rgbOffset + 2] = gray;
    }
}
