/*
 * A mutable list of text lines, filled with the same line objects held by the given collection.
 */
package com.evnotor.pdf4java.content.text;

import java.util.ArrayList;
import java.util.Collection;

/// A list of PDFTextLine objects.
public class PDFTextLineCollection extends ArrayList<PDFTextLine>
{
    public PDFTextLineCollection(Collection<? extends PDFTextLine> items)
    {
        super(items);
    }
}
