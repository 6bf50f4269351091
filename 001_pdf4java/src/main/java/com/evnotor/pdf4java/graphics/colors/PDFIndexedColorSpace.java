package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// An Indexed colour space [/Indexed base hival lookup]: a colour is an index into a table of
/// colours of the base colour space. The setters write into the COS array.
public class PDFIndexedColorSpace extends PDFColorSpace
{
    private PDFColorSpace baseColorSpace;
    private byte[] colorTable;

    /// Creates the Indexed colour space of the colour table: one entry of the base space's
    /// components per colour, one byte (0..255) each.
    public PDFIndexedColorSpace(PDFColorSpace baseColorSpace, byte[] colorTable)
    {
        super("/Indexed", new PDFCosArray());
        getArray().add(new PDFCosName("/Indexed"));
        getArray().add(baseColorSpace.getCosColorSpace());
        getArray().add(new PDFCosNumber(colorTable.length / baseColorSpace.getColorComponentCount() - 1));
        getArray().add(new PDFCosString(colorTable));
        this.baseColorSpace = baseColorSpace;
        this.colorTable = colorTable;
    }

    /// Creates the colour space from its COS array.
    public PDFIndexedColorSpace(PDFCosArray cosIndexedColorSpace, int depth)
    {
        super("/Indexed", cosIndexedColorSpace);
        baseColorSpace = createFromCosColorSpace(cosIndexedColorSpace.get(1), depth + 1);
    }

    private PDFCosArray getArray()
    {
        return (PDFCosArray)cosColorSpace;
    }

    public PDFColorSpace getBaseColorSpace()
    {
        return baseColorSpace;
    }

    /// Sets the base colour space; the colour table must be set to match.
    public void setBaseColorSpace(PDFColorSpace value)
    {
        baseColorSpace = value;
        getArray().set(1, value.getCosColorSpace());
    }

    /// Sets the colour table: getColorCount() entries of the base space's components, one
    /// byte each.
    public void setColorTable(byte[] value)
    {
        colorTable = value;
        getArray().set(3, new PDFCosString(value));
    }

    /// Gets the number of colours (hival + 1).
    public int getColorCount()
    {
        return (int)getArray().getAsNumber(2) + 1;
    }

    /// Reads the colour table from the lookup string or stream.
    @Override
    public void init()
    {
        PDFCosObject lookup = getArray().get(3);
        if (lookup instanceof PDFCosString)
            colorTable = ((PDFCosString)lookup).getBinaryValue();
        else if (lookup instanceof PDFCosStream)
            colorTable = ((PDFCosStream)lookup).getDecodedStream().toArray();
        else
            colorTable = new byte[0];
    }

    /// Gets the colour table converted to RGB, three bytes per colour.
    public byte[] getRgbColorTable()
    {
        int count = getColorCount();
        byte[] rgb = new byte[3 * count];
        double[] components = new double[baseColorSpace.getColorComponentCount()];
        for (int i = 0; i < count; i++)
        {
            readEntry(i, components);
            baseColorSpace.convertToRgb(components, 0, rgb, 3 * i);
        }
        return rgb;
    }

    /// Gets the colour table converted to the compatible device colour space, components 0..1.
    public double[] getCompatibleDeviceColorTable()
    {
        int count = getColorCount();
        int n = deviceComponentCount();
        double[] table = new double[n * count];
        double[] components = new double[baseColorSpace.getColorComponentCount()];
        for (int i = 0; i < count; i++)
        {
            readEntry(i, components);
            baseColorSpace.convertToCompatibleDeviceColor(components, 0, table, n * i);
        }
        return table;
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.INDEXED;
    }

    @Override
    public int getColorComponentCount()
    {
        return 1;
    }

    @Override
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return baseColorSpace.getCompatibleDeviceColorSpaceType();
    }

    @Override
    public void convertToCompatibleDeviceColor(double[] components, int offset, double[] result, int resultOffset)
    {
        double[] entry = new double[baseColorSpace.getColorComponentCount()];
        readEntry((int)components[offset], entry);
        baseColorSpace.convertToCompatibleDeviceColor(entry, 0, result, resultOffset);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        double[] entry = new double[baseColorSpace.getColorComponentCount()];
        readEntry((int)components[offset], entry);
        baseColorSpace.convertToRgb(entry, 0, rgb, rgbOffset);
    }

    /// Reads table entry index as base components 0..1; missing bytes read as 0.
    private void readEntry(int index, double[] components)
    {
        if (colorTable == null)
            init();
        int n = components.length;
        for (int c = 0; c < n; c++)
        {
            int pos = index * n + c;
            components[c] = pos >= 0 && pos < colorTable.length ? (colorTable[pos] & 0xFF) / 255.0 : 0;
        }
    }

    private int deviceComponentCount()
    {
        switch (getCompatibleDeviceColorSpaceType())
        {
            case GRAY:
                return 1;
            case CMYK:
                return 4;
            default:
                return 3;
        }
    }
}
