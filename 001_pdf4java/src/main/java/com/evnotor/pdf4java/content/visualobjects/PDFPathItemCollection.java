package com.evnotor.pdf4java.content.visualobjects;

import java.util.ArrayList;
import java.util.Collection;

/// A list of path items.
public class PDFPathItemCollection extends ArrayList<PDFPathItem>
{
    /**
     * The new list holds the same path item objects, not copies.
     */
    public PDFPathItemCollection(Collection<? extends PDFPathItem> items)
    {
        super(items);
    }
}
