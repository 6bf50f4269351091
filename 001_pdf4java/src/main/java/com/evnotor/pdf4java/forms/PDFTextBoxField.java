package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// A text box field.
public class PDFTextBoxField extends PDFField
{
    private static final int MULTILINE = 1 << 12;
    private static final int COMB = 1 << 24;
    private static final PDFCosName MAX_LEN = new PDFCosName("/MaxLen");

    /// Creates a new text box field with one widget.
    public PDFTextBoxField(String name)
    {
        super(name);
        initializeField(PDFFieldType.TEXTBOX, "/Tx", 0);
    }

    /// Loads the field from its dictionary.
    public PDFTextBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, PDFFieldType.TEXTBOX, dictionary, isTopLevel, initWidgets);
    }

    /// Gets whether the text is spread over getMaxLength() equal cells (Comb flag).
    public boolean isComb()
    {
        return (getFlags() & COMB) == COMB;
    }

    public void setComb(boolean value)
    {
        setFlag(COMB, value);
    }

    /// Gets whether the text may span several lines (Multiline flag).
    public boolean isMultiline()
    {
        return (getFlags() & MULTILINE) == MULTILINE;
    }

    public void setMultiline(boolean value)
    {
        setFlag(MULTILINE, value);
    }

    /// Gets the maximum text length (/MaxLen, inherited from the parents), 0 when absent.
    public int getMaxLength()
    {
        PDFCosDictionary dictionary = fieldDictionary;
        while (dictionary != null)
        {
            if (dictionary.get(MAX_LEN) != null)
                return (int) dictionary.getAsNumber(MAX_LEN, 0);
            dictionary = dictionary.getAsCosDictionary(PDFCosNames.Parent, null);
        }
        return 0;
    }

    /// Sets the maximum text length (/MaxLen) of the field.
    public void setMaxLength(int value)
    {
        fieldDictionary.put(MAX_LEN, new PDFCosNumber(value));
    }

    /// Gets the text of the field (/V), or null when it has none.
    public String getText()
    {
        return fieldDictionary.getAsString(PDFCosNames.V, null);
    }

    /// Sets the text of the field (/V) and rebuilds the widget appearances.
    public void setText(String value)
    {
        setValue(value != null ? new PDFCosString(value) : null);
    }
}
