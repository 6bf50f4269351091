package com.evnotor.pdf4java.internal.imaging.tiff;

/// TIFF tags read from an image file directory.
///
public enum TiffTag
{
    IMAGEWIDTH(256),
    IMAGEHEIGHT(257),
    BITSPERSAMPLES(258),
    COMPRESSION(259),
    PHOTOMETRICINTERPRETATION(262),
    FILLORDER(266),
    STRIPOFFSETS(273),
    ORIENTATION(274),
    ROWSPERSTRIP(278),
    STRIPBYTECOUNTS(279),
    XRESOLUTION(282),
    YRESOLUTION(283),
    T4OPTIONS(292),
    PREDICTOR(317),
    COLORMAP(320),
    TILEWIDTH(322),
    TILEHEIGHT(323),
    TILEOFFSETS(324),
    TILEBYTECOUNTS(325),
    EXTRASAMPLES(338);

    private final int value;

    TiffTag(int value)
    {
        this.value = value;
    }

    /// Gets the tag number.
    ///
    public int getValue()
    {
        return value;
    }

    /// Gets the tag of a tag number, or null for a tag this reader does not use.
    ///
    public static TiffTag fromValue(int value)
    {
        for (TiffTag t : values())
        {
            if (t.value == value)
                return t;
        }
        return null;
    }
}
