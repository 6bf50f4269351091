package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A push button field.
public class PDFPushButtonField extends PDFField
{
    private static final int PUSH_BUTTON = 1 << 16;

    /// Creates a new push button field with one widget.
    public PDFPushButtonField(String name)
    {
        super(name);
        initializeField(PDFFieldType.PUSH_BUTTON, "/Btn", PUSH_BUTTON);
    }

    /// Loads the field from its dictionary.
    public PDFPushButtonField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.PUSH_BUTTON, dictionary, isTopLevel, initWidgets);
    }
}
