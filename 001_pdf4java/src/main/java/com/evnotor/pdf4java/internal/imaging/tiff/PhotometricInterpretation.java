package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.graphics.images.exceptions.TiffDecodeException;

/// Colour spaces of TIFF image data (values of the PhotometricInterpretation tag).
///
public enum PhotometricInterpretation
{
    WHITEISZERO(0),
    BLACKISZERO(1),
    RGB(2),
    RGBPALETTE(3),
    CMYK(5);

    private final int value;

    PhotometricInterpretation(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// Gets the interpretation of a PhotometricInterpretation tag value.
    ///
    /// @throws TiffDecodeException The value names no supported colour space.
    public static PhotometricInterpretation fromValue(int value)
    {
        for (PhotometricInterpretation p : values())
        {
            if (p.value == value)
                return p;
        }
        throw new TiffDecodeException("Unsupported TIFF photometric interpretation " + value);
    }
}
