package com.evnotor.pdf4java.annotations;

/// Kinds of text markup annotation, each one a /Subtype.
public enum PDFTextMarkupAnnotationType
{
    HIGHLIGHT("/Highlight"),
    UNDERLINE("/Underline"),
    SQUIGGLY("/Squiggly"),
    STRIKEOUT("/StrikeOut");

    private final String subtype;

    PDFTextMarkupAnnotationType(String subtype)
    {
        this.subtype = subtype;
    }

    /// Gets the /Subtype name, with its slash.
    String getSubtype()
    {
        return subtype;
    }
}
