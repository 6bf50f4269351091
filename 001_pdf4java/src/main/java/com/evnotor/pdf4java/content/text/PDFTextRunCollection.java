/*
 * A mutable list of text runs; the constructor takes over the runs of any collection.
 */
package com.evnotor.pdf4java.content.text;

import java.util.ArrayList;
import java.util.Collection;

/// A list of PDFTextRun objects.
public class PDFTextRunCollection extends ArrayList<PDFTextRun>
{
    public PDFTextRunCollection(Collection<? extends PDFTextRun> items)
    {
        super(items);
    }
}
