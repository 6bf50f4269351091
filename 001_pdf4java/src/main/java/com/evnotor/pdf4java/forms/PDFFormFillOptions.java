package com.evnotor.pdf4java.forms;

/// Options used when field appearances are generated.
public class PDFFormFillOptions
{
    private boolean paddingForMultilineTextBoxFields = true;

    public PDFFormFillOptions()
    {
    }

    /// Gets whether multi-line text boxes keep a padding inside their border; true by default.
    public boolean getPaddingForMultilineTextBoxFields()
    {
        return paddingForMultilineTextBoxFields;
    }

    public void setPaddingForMultilineTextBoxFields(boolean value)
    {
        paddingForMultilineTextBoxFields = value;
    }
}
