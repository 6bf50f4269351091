package com.evnotor.pdf4java.graphics.formattedcontent;

/// How the distance between the lines of a paragraph is set.
public enum PDFLineSpacingMode
{
    /// The height of the line.
    SINGLE,
    /// The line spacing value, in points.
    EXACT,
    /// The height of the line times the line spacing value.
    MULTIPLE
}
