/*
 * Holds laid-out text lines as an ArrayList, filled from a given list when constructed.
 */
package com.evnotor.pdf4java.graphics.text;

import com.evnotor.pdf4java.graphics.text.layout.TextLine;

import java.util.ArrayList;

/// The lines of laid-out text.
public class PDFTextLineCollection extends ArrayList<TextLine>
{
    /**
     * Copies the given lines, so later changes to that list do not show here.
     */
    public PDFTextLineCollection(ArrayList<TextLine> lines)
    {
        super(lines);
    }
}
