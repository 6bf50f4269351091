package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The PostScript table ('post').
public class OtfPostTable extends OtfTable
{
    private double italicAngle;

    private int isFixedPitch;

    /// The italic angle in degrees.
    public double getItalicAngle()
    {
        return italicAngle;
    }

    public void setItalicAngle(double value)
    {
        italicAngle = value;
    }

    /// Not 0 for a monospaced font.
    public int getIsFixedPitch()
    {
        return isFixedPitch;
    }

    public void setIsFixedPitch(int value)
    {
        isFixedPitch = value;
    }
}
