package com.evnotor.pdf4java.document;

/// How a viewer lays out the pages when the document is opened (/PageLayout).
public enum PDFPageLayout
{
    SINGLE_PAGE("/SinglePage"),
    ONE_COLUMN("/OneColumn"),
    TWO_COLUMN_LEFT("/TwoColumnLeft"),
    TWO_COLUMN_RIGHT("/TwoColumnRight"),
    TWO_PAGE_LEFT("/TwoPageLeft"),
    TWO_PAGE_RIGHT("/TwoPageRight");

    private final String value;

    PDFPageLayout(String value)
    {
        this.value = value;
    }

    /// The page layout for a /PageLayout name; SINGLE_PAGE when the name is unknown.
    public static PDFPageLayout fromString(String value)
    {
        for (PDFPageLayout layout : values())
            if (layout.value.equals(value))
                return layout;
        return SINGLE_PAGE;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
