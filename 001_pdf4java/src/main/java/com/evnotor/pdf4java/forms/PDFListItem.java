package com.evnotor.pdf4java.forms;

/// An item of a list or combo box field: the text shown and the export value.
public class PDFListItem
{
    private final String name;
    private final String value;

    public PDFListItem(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /// Gets the text shown for the item.
    public String getName()
    {
        return name;
    }

    /// Gets the export value of the item.
    public String getValue()
    {
        return value;
    }
}
