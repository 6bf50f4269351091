package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

/// A check box field; its widgets are PDFCheckWidget objects.
public class PDFCheckBoxField extends PDFField
{
    /// Creates a new check box field with one widget, unchecked, its check drawn as a check mark.
    public PDFCheckBoxField(String name)
    {
        super(name);
        initializeField(PDFFieldType.CHECK_BOX, "/Btn", 0);
        initializeButtons(PDFCheckStyle.CHECK);
    }

    /// Loads the field from its dictionary.
    public PDFCheckBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.CHECK_BOX, dictionary, isTopLevel, initWidgets);
    }

    /// Gets whether the check box is checked: its first widget is.
    public boolean isChecked()
    {
        return ((PDFCheckWidget) getWidget(0)).isChecked();
    }

    public void setChecked(boolean value)
    {
        ((PDFCheckWidget) getWidget(0)).setIsChecked(value);
    }
}
