/*
 * Keeps the given list itself rather than a copy, so lookups and the size follow later changes
 * made to that list.
 */
package com.evnotor.pdf4java.graphics.colors;

import java.util.ArrayList;

/// A read-only list of colour spaces.
public class PDFColorSpaceCollection
{
    private ArrayList<PDFColorSpace> items;

    public PDFColorSpaceCollection(ArrayList<PDFColorSpace> items)
    {
        this.items = items;
    }

    /**
     * An index outside 0..size()-1 throws from the list.
     */
    public PDFColorSpace get(int index)
    {
        return items.get(index);
    }

    public int size()
    {
        return items.size();
    }
}
