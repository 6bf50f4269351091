/*
 * A mutable list of search matches, started from the elements of an existing collection; later
 * changes to that collection do not reach it.
 */
package com.evnotor.pdf4java.content.text;

import java.util.ArrayList;
import java.util.Collection;

/// A list of PDFTextSearchResult objects.
public class PDFTextSearchResultCollection extends ArrayList<PDFTextSearchResult>
{
    public PDFTextSearchResultCollection(Collection<? extends PDFTextSearchResult> items)
    {
        super(items);
    }
}
