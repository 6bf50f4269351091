package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A radio button field; its widgets are PDFCheckWidget objects with distinct export values.
public class PDFRadioButtonField extends PDFField
{
    private static final int NO_TOGGLE_TO_OFF = 1 << 14;
    private static final int RADIO = 1 << 15;

    /// Creates a new radio button field with one unchecked widget, its check drawn as a circle,
    /// whose export value is `exportValue`. New fields of one name added to pages make one group.
    public PDFRadioButtonField(String name, String exportValue)
    {
        super(name);
        initializeField(PDFFieldType.RADIO_BUTTON, "/Btn", RADIO | NO_TOGGLE_TO_OFF);
        initializeButtons(PDFCheckStyle.CIRCLE);
        ((PDFCheckWidget) getWidget(0)).setExportValue(exportValue);
    }

    /// Loads the field from its dictionary.
    public PDFRadioButtonField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.RADIO_BUTTON, dictionary, isTopLevel, initWidgets);
    }
}
