package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A list box field.
public class PDFListBoxField extends PDFListField
{
    /// Creates a new list box field with one widget and no items.
    public PDFListBoxField(String name)
    {
        super(name);
        initializeField(PDFFieldType.LISTBOX, "/Ch", 0);
    }

    /// Loads the field from its dictionary.
    public PDFListBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.LISTBOX, dictionary, isTopLevel, initWidgets);
    }
}
