package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A radio button field; its widgets are PDFCheckWidget objects with distinct export values.
public class PDFRadioButtonField extends PDFField
{
    /// Loads the field from its dictionary.
    public PDFRadioButtonField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.RADIO_BUTTON, dictionary, isTopLevel, initWidgets);
    }
}
