package com.evnotor.pdf4java.redaction;

/// The kinds of content removed from a redaction area; the values are bit flags.
public enum PDFContentRedactionType
{
    TEXT(1),
    IMAGE(2);

    private final int value;

    PDFContentRedactionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
