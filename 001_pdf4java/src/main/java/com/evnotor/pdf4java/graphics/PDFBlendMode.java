package com.evnotor.pdf4java.graphics;

/// The blend modes of PDF transparency (/BM), valued 0 to 15 in the order of the PDF
/// specification.
public enum PDFBlendMode
{
    NORMAL("/Normal"),
    MULTIPLY("/Multiply"),
    SCREEN("/Screen"),
    OVERLAY("/Overlay"),
    DARKEN("/Darken"),
    LIGHTEN("/Lighten"),
    COLOR_DODGE("/ColorDodge"),
    COLOR_BURN("/ColorBurn"),
    HARD_LIGHT("/HardLight"),
    SOFT_LIGHT("/SoftLight"),
    DIFFERENCE("/Difference"),
    EXCLUSION("/Exclusion"),
    HUE("/Hue"),
    SATURATION("/Saturation"),
    COLOR("/Color"),
    LUMINOSITY("/Luminosity");

    private final String pdfName;

    private PDFBlendMode(String pdfName)
    {
        this.pdfName = pdfName;
    }

    public int getValue()
    {
        return ordinal();
    }

    /// The PDF name of the blend mode ("/Multiply").
    public String getName()
    {
        return pdfName;
    }

    /// The blend mode for a PDF name ("/Multiply"; "/Compatible" and unknown names give NORMAL).
    public static PDFBlendMode fromString(String name)
    {
        for (PDFBlendMode mode : values())
            if (mode.pdfName.equals(name))
                return mode;
        return NORMAL;
    }
}
