package com.evnotor.pdf4java.document;

/// The order in which a viewer visits the annotations of a page (/Tabs).
public enum PDFPageTabOrder
{
    ROW("/R"),
    COLUMN("/C"),
    STRUCTURE("/S");

    private final String value;

    PDFPageTabOrder(String value)
    {
        this.value = value;
    }

    /// The tab order for a /Tabs name such as "/R"; ROW when the name is unknown.
    public static PDFPageTabOrder fromString(String value)
    {
        for (PDFPageTabOrder order : values())
            if (order.value.equals(value))
                return order;
        return ROW;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
