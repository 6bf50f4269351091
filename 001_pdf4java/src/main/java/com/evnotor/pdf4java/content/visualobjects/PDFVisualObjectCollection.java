/*
 * An ArrayList of visual objects whose only constructor copies the given collection's items into
 * the new list.
 */
package com.evnotor.pdf4java.content.visualobjects;

import java.util.ArrayList;
import java.util.Collection;

/// A list of visual objects.
public class PDFVisualObjectCollection extends ArrayList<PDFVisualObject>
{
    public PDFVisualObjectCollection(Collection<? extends PDFVisualObject> items)
    {
        super(items);
    }
}
