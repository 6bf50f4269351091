package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The ink box of a glyph in font units: bearings from the origin, width and height.
public class OtfGlyphExtents
{
    private int xBearing;

    private int yBearing;

    private int width;

    private int height;

    public OtfGlyphExtents(int xBearing, int yBearing, int width, int height)
    {
        this.xBearing = xBearing;
        this.yBearing = yBearing;
        this.width = width;
        this.height = height;
    }

    public int getXBearing()
    {
        return xBearing;
    }

    public int getYBearing()
    {
        return yBearing;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
