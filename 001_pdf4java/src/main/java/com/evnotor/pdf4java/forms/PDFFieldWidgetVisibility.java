package com.evnotor.pdf4java.forms;

/// Visibility states of a field widget; each value is the whole annotation flags entry (/F).
public enum PDFFieldWidgetVisibility
{
    /// Shown and printed (Print).
    VISIBLE(4),
    /// Neither shown nor printed (Hidden).
    HIDDEN(2),
    /// Printed but not shown (NoView, Print).
    HIDDEN_PRINTABLE(36),
    /// Shown but not printed (no flags).
    VISIBLE_NON_PRINTABLE(0);

    private final int value;

    PDFFieldWidgetVisibility(int value)
    {
        this.value = value;
    }

    /// Gets the annotation flags of the state.
    public int getValue()
    {
        return value;
    }
}
