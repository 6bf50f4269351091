package com.evnotor.pdf4java.document;

/// How a viewer shows the document when it is opened (/PageMode).
public enum PDFDisplayMode
{
    USE_NONE("/UseNone"),
    USE_OUTLINES("/UseOutlines"),
    USE_THUMBS("/UseThumbs"),
    FULL_SCREEN("/FullScreen"),
    USE_OC("/UseOC"),
    USE_ATTACHMENTS("/UseAttachments");

    private final String value;

    PDFDisplayMode(String value)
    {
        this.value = value;
    }

    /// The display mode for a /PageMode name; USE_NONE when the name is unknown.
    public static PDFDisplayMode fromString(String value)
    {
        for (PDFDisplayMode mode : values())
            if (mode.value.equals(value))
                return mode;
        return USE_NONE;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
