/*
 * A mutable list of words holding the same word objects as the given collection.
 */
package com.evnotor.pdf4java.content.text;

import java.util.ArrayList;
import java.util.Collection;

/// A list of PDFTextWord objects.
public class PDFTextWordCollection extends ArrayList<PDFTextWord>
{
    public PDFTextWordCollection(Collection<? extends PDFTextWord> items)
    {
        super(items);
    }
}
