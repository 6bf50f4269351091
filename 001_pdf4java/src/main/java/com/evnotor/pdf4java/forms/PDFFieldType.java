package com.evnotor.pdf4java.forms;

/// The kinds of form field.
public enum PDFFieldType
{
    UNKNOWN,
    TEXTBOX,
    PUSH_BUTTON,
    CHECK_BOX,
    RADIO_BUTTON,
    COMBOBOX,
    LISTBOX,
    SIGNATURE
}
