package com.evnotor.pdf4java.graphics.text;

/// The kind of a piece of laid-out text.
public enum PDFTextType
{
    /// Characters other than word spaces.
    TEXT,
    /// A space between words (stretched in justified text).
    WORD_SPACE,
    /// A line break.
    NEWLINE
}
