package com.evnotor.pdf4java.graphics.text.bidi;

import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

/// A run of characters of one direction, in display order of the runs.
public class DirectionalRun
{
    /// The index of the first character among the characters that were not removed.
    public int start;

    /// The number of characters.
    public int length;

    /// The direction of the run.
    public PDFTextDirection direction;

    /// The code points of the run, in logical order.
    public int[] chars;
}
