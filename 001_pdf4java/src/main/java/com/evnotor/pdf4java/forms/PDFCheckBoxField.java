package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A check box field; its widgets are PDFCheckWidget objects.
public class PDFCheckBoxField extends PDFField
{
    /// Loads the field from its dictionary.
    public PDFCheckBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.CHECK_BOX, dictionary, isTopLevel, initWidgets);
    }
}
