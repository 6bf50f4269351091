package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A push button field.
public class PDFPushButtonField extends PDFField
{
    /// Loads the field from its dictionary.
    public PDFPushButtonField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.PUSH_BUTTON, dictionary, isTopLevel, initWidgets);
    }
}
