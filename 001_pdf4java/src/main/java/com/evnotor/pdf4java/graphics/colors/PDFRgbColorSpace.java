/*
 * Describes the three-component DeviceRGB colour space, named by "/DeviceRGB" and its COS name. It
 * builds PDFRgbColor values from components in 0..1 and converts each component to an RGB byte
 * separately.
 */
package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// The DeviceRGB colour space.
public class PDFRgbColorSpace extends PDFColorSpace
{
    public PDFRgbColorSpace()
    {
        super("/DeviceRGB", PDFCosNames.DeviceRGB);
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.RGB;
    }

    @Override
    public int getColorComponentCount()
    {
        return 3;
    }

    @Override
    public PDFColor createColor(double[] components)
    {
        // This is the 0..1 double constructor; the public int constructor would expect 0..255 and
        // divide by 255.
        return new PDFRgbColor(components[0], components[1], components[2]);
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
        // Reads components[offset..offset+2] and writes rgb[rgbOffset..rgbOffset+2], so both
        // arrays need three slots from their offsets.
        rgb[rgbOffset] = toByte(components[offset]);
        rgb[rgbOffset + 1] = toByte(components[offset + 1]);
        rgb[rgbOffset + 2] = toByte(components[offset + 2]);
    }
}
