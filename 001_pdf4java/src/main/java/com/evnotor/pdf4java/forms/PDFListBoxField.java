package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A list box field.
public class PDFListBoxField extends PDFListField
{
    /// Loads the field from its dictionary.
    public PDFListBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.LISTBOX, dictionary, isTopLevel, initWidgets);
    }
}
