package com.evnotor.pdf4java.document;

/// How the numeric part of a page label is written (/S of a page label dictionary).
public enum PDFPageLabelStyle
{
    NONE(null),
    DECIMAL("/D"),
    UPPERCASE_ROMAN("/R"),
    LOWERCASE_ROMAN("/r"),
    UPPERCASE_LETTERS("/A"),
    LOWERCASE_LETTERS("/a");

    private final String value;

    PDFPageLabelStyle(String value)
    {
        this.value = value;
    }

    /// The style for a name such as "/D"; NONE when absent or unknown.
    public static PDFPageLabelStyle fromString(String value)
    {
        for (PDFPageLabelStyle style : values())
            if (style.value != null && style.value.equals(value))
                return style;
        return NONE;
    }

    /// The PDF name, with its leading '/'; null for NONE.
    @Override
    public String toString()
    {
        return value;
    }
}
