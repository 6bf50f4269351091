package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// Highlighting modes of a link annotation (/H).
public enum PDFLinkAnnotationHighlightMode
{
    NONE("/N", "None"),
    INVERT("/I", "Invert"),
    OUTLINE("/O", "Outline"),
    PUSH("/P", "Push");

    private final String pdfName;
    private final String text;

    PDFLinkAnnotationHighlightMode(String pdfName, String text)
    {
        this.pdfName = pdfName;
        this.text = text;
    }

    /// Gets the /H name of the mode.
    public PDFCosName getValue()
    {
        return new PDFCosName(pdfName);
    }

    /// Gets the mode of a /H name; an unknown name gives INVERT, the PDF default.
    public static PDFLinkAnnotationHighlightMode fromValue(PDFCosName value)
    {
        for (PDFLinkAnnotationHighlightMode mode : values())
        {
            if (value != null && mode.pdfName.equals(value.getValue()))
                return mode;
        }
        return INVERT;
    }

    /// Gets the XFDF name of the mode, e.g. "Invert".
    @Override
    public String toString()
    {
        return text;
    }
}
