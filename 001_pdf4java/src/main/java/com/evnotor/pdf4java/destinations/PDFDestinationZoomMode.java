package com.evnotor.pdf4java.destinations;

/// How a page destination positions and zooms the page (second element of the destination array).
public enum PDFDestinationZoomMode
{
    XYZ("/XYZ"),
    FIT("/Fit"),
    FIT_HORIZONTAL("/FitH"),
    FIT_VERTICAL("/FitV"),
    FIT_RECTANGLE("/FitR"),
    FIT_BOUNDING_BOX("/FitB"),
    FIT_BOUNDING_BOX_HORIZONTAL("/FitBH"),
    FIT_BOUNDING_BOX_VERTICAL("/FitBV");

    private final String value;

    PDFDestinationZoomMode(String value)
    {
        this.value = value;
    }

    /// The zoom mode for a name such as "/FitH"; XYZ when the name is unknown.
    public static PDFDestinationZoomMode fromString(String value)
    {
        for (PDFDestinationZoomMode mode : values())
            if (mode.value.equals(value))
                return mode;
        return XYZ;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
