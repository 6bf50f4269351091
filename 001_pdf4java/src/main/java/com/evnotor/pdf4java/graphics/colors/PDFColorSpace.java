package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.pdffunctions.PDFFunction;

/// Base of the PDF colour spaces. The ID is the name written with the CS/cs operators: the
/// device name for device spaces, else the resource name it was loaded under.
public abstract class PDFColorSpace
{
    /// Nesting limit for colour spaces built on other colour spaces (Indexed, ICCBased ...).
    private static final int MAX_DEPTH = 8;

    protected String id;
    protected PDFCosObject cosColorSpace;

    protected PDFColorSpace(String id, PDFCosObject cosColorSpace)
    {
        this.id = id;
        this.cosColorSpace = cosColorSpace;
    }

    public abstract PDFColorSpaceType getType();

    public abstract int getColorComponentCount();

    /// Creates a colour of this colour space from its components.
    public PDFColor createColor(double[] components)
    {
        return new PDFColor(this, components);
    }

    public String getID()
    {
        return id;
    }

    public void setID(String value)
    {
        id = value;
    }

    /// Gets the COS form of the colour space: a name for device spaces, else an array.
    public PDFCosObject getCosColorSpace()
    {
        return cosColorSpace;
    }

    /// The operator that sets a stroke colour in this colour space.
    public String getStrokeOperator()
    {
        return "SCN";
    }

    /// The operator that sets a fill colour in this colour space.
    public String getFillOperator()
    {
        return "scn";
    }

    /// The device colour space (GRAY, RGB or CMYK) that colours of this space convert to.
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return getType();
    }

    /// Converts a colour into the compatible device colour space, components 0..1.
    public void convertToCompatibleDeviceColor(double[] components, int offset, double[] result, int resultOffset)
    {
        System.arraycopy(components, offset, result, resultOffset, getColorComponentCount());
    }

    /// Converts a colour into three RGB bytes.
    public abstract void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset);

    /// Converts a colour into three RGB bytes for the given optional content layer.
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset, int layer)
    {
        convertToRgb(components, offset, rgb, rgbOffset);
    }

    /// Reads the data the colour space needs before conversions (lookup tables ...).
    public void init()
    {
    }

    /// The colour space's name.
    @Override
    public String toString()
    {
        return id;
    }

    /// Creates a colour space from its COS form (a name, an array or an ICC stream); null when
    /// it is not a colour space.
    public static PDFColorSpace createFromCosColorSpace(PDFCosObject cosColorSpace)
    {
        return createFromCosColorSpace(cosColorSpace, 0);
    }

    /// As createFromCosColorSpace(PDFCosObject); depth counts the nesting of base spaces.
    public static PDFColorSpace createFromCosColorSpace(PDFCosObject cosColorSpace, int depth)
    {
        if (cosColorSpace == null || depth > MAX_DEPTH)
            return null;
        if (cosColorSpace instanceof PDFCosName)
        {
            switch (((PDFCosName)cosColorSpace).getValue())
            {
                case "/DeviceGray":
                case "/G":
                case "/CalGray":
                    return new PDFGrayColorSpace();
                case "/DeviceRGB":
                case "/RGB":
                    return new PDFRgbColorSpace();
                case "/DeviceCMYK":
                case "/CMYK":
                    return new PDFCmykColorSpace();
                case "/Pattern":
                    return new PDFPatternColorSpace((PDFCosArray)null);
                default:
                    return null;
            }
        }
        if (cosColorSpace instanceof PDFCosStream)
            return new PDFIccColorSpace((PDFCosStream)cosColorSpace, depth);
        if (!(cosColorSpace instanceof PDFCosArray) || ((PDFCosArray)cosColorSpace).length() == 0)
            return null;
        PDFCosArray array = (PDFCosArray)cosColorSpace;
        PDFCosName family = array.getAsCosName(0, null);
        if (family == null)
            return null;
        switch (family.getValue())
        {
            case "/DeviceGray":
            case "/CalGray":
                return new PDFGrayColorSpace();
            case "/DeviceRGB":
                return new PDFRgbColorSpace();
            case "/DeviceCMYK":
                return new PDFCmykColorSpace();
            case "/CalRGB":
                return new PDFCalRgbColorSpace(array);
            case "/Lab":
                return new PDFLabColorSpace(array);
            case "/ICCBased":
                PDFCosStream profile = array.getAsCosStream(1, null);
                return profile != null ? new PDFIccColorSpace(profile, depth) : null;
            case "/Indexed":
            case "/I":
                return new PDFIndexedColorSpace(array, depth);
            case "/Separation":
                return new PDFSeparationColorSpace(array, depth);
            case "/DeviceN":
                return new PDFDeviceNColorSpace(array, depth);
            case "/Pattern":
                return new PDFPatternColorSpace(array);
            default:
                return null;
        }
    }

    /// The array [/family << /WhitePoint [...] /Range [...] >>] of a CIE-based colour space; a
    /// null range is left out.
    protected static PDFCosArray calibrated(String family, double[] whitePoint, double[] range)
    {
        PDFCosDictionary dictionary = new PDFCosDictionary();
        dictionary.put(new PDFCosName("/WhitePoint"), new PDFCosArray(whitePoint));
        if (range != null)
            dictionary.put(new PDFCosName("/Range"), new PDFCosArray(range));
        PDFCosArray array = new PDFCosArray();
        array.add(new PDFCosName(family));
        array.add(dictionary);
        return array;
    }

    /// The array [/family names alternate tintTransform] of a Separation or DeviceN colour space.
    protected static PDFCosArray tinted(String family, PDFCosObject names, PDFColorSpace alternate, PDFFunction tintTransform)
    {
        PDFCosArray array = new PDFCosArray();
        array.add(new PDFCosName(family));
        array.add(names);
        array.add(alternate.getCosColorSpace());
        array.add(tintTransform.getCosFunction());
        return array;
    }

    /// Converts a 0..1 component into a byte, rounded and clamped.
    protected static byte toByte(double value)
    {
        return (byte)(int)(Math.max(0, Math.min(1, value)) * 255 + 0.5);
    }
}
