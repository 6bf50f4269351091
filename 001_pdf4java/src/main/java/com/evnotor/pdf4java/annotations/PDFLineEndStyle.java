package com.evnotor.pdf4java.annotations;

/// Line ending styles of a line annotation (/LE).
public enum PDFLineEndStyle
{
    NONE("/None"),
    OPEN_ARROW("/OpenArrow"),
    CLOSED_ARROW("/ClosedArrow"),
    CIRCLE("/Circle");

    private final String pdfName;

    PDFLineEndStyle(String pdfName)
    {
        this.pdfName = pdfName;
    }

    /// Gets the style of a PDF name given with its slash, e.g. "/OpenArrow"; an unknown name gives NONE.
    public static PDFLineEndStyle fromString(String name)
    {
        for (PDFLineEndStyle style : values())
        {
            if (style.pdfName.equals(name))
                return style;
        }
        return NONE;
    }

    /// Gets the PDF name of the style, with its slash.
    @Override
    public String toString()
    {
        return pdfName;
    }
}
