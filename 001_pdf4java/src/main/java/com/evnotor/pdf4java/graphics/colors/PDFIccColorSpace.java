/*
 * Wraps an ICC profile stream as an ICCBased colour space whose COS form, the array [/ICCBased
 * profile], is built in the constructor. Every colour conversion is delegated to an alternate
 * space, taken from the profile's /Alternate entry or, when that yields none, picked from /N. The
 * component count is read from /N, with the alternate space's count as the fallback.
 */
package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// An ICCBased colour space. Colours are converted through its alternate colour space (the
/// /Alternate entry, else the device space with /N components).
public class PDFIccColorSpace extends PDFColorSpace
{
    private static final PDFCosName ALTERNATE = new PDFCosName("/Alternate");

    private PDFCosStream profile;
    private PDFColorSpace alternateColorSpace;

    /// Creates the colour space of an ICC profile stream.
    public PDFIccColorSpace(PDFCosStream profile, int depth)
    {
        // null is passed because the COS form is an array that the following lines build and
        // assign to cosColorSpace.
        super("/ICCBased", null);
        PDFCosArray array = new PDFCosArray();
        array.add(new PDFCosName("/ICCBased"));
        array.add(profile);
        cosColorSpace = array;
        this.profile = profile;
        // depth + 1 carries the nesting level into the nested colour space creation; a null result
        // leads to the device-space choice below.
        alternateColorSpace = createFromCosColorSpace(profile.get(ALTERNATE), depth + 1);
        if (alternateColorSpace == null)
        {
            // /N defaults to 3: N = 1 gives DeviceGray, N = 4 gives CMYK, and any other value,
            // such as 3 or 2, gives DeviceRGB.
            int n = (int)profile.getAsNumber(PDFCosNames.N, 3);
            alternateColorSpace = n == 1 ? new PDFGrayColorSpace() : n == 4 ? new PDFCmykColorSpace() : new PDFRgbColorSpace();
        }
    }

    public PDFColorSpace getAlternateColorSpace()
    {
        return alternateColorSpace;
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.ICCBASED;
    }

    @Override
    public int getColorComponentCount()
    {
        // /N is read on every call; the alternate space's count applies only when /N is absent.
        return (int)profile.getAsNumber(PDFCosNames.N, alternateColorSpace.getColorComponentCount());
    }

    @Override
    public PDFColorSpaceType getCompatibleDeviceColorSpaceType()
    {
        return alternateColorSpace.getCompatibleDeviceColorSpaceType();
    }

    @Override
    public void convertToCompatibleDeviceColor(double[] components, int offset, double[] result, int resultOffset)
    {
        alternateColorSpace.convertToCompatibleDeviceColor(components, offset, result, resultOffset);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        alternateColorSpace.convertToRgb(components, offset, rgb, rgbOffset);
    }
}
