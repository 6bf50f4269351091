package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// Border styles of an annotation, stored as the /S entry of its /BS dictionary.
public enum PDFAnnotationBorderStyle
{
    SOLID("/S"),
    DASHED("/D"),
    BEVELED("/B"),
    INSET("/I"),
    UNDERLINE("/U");

    private final String pdfName;

    PDFAnnotationBorderStyle(String pdfName)
    {
        this.pdfName = pdfName;
    }

    /// Gets the /S name of the style.
    PDFCosName getValue()
    {
        return new PDFCosName(pdfName);
    }

    /// Gets the style of a /S name; an unknown name gives SOLID.
    static PDFAnnotationBorderStyle fromValue(String name)
    {
        for (PDFAnnotationBorderStyle style : values())
        {
            if (style.pdfName.equals(name))
                return style;
        }
        return SOLID;
    }
}
