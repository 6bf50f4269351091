/*
 * Holds the catalog's /OutputIntents array as it is; a new collection starts with an empty array,
 * and the entries are reached only through getCosOutputIntents.
 */
package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// The output intents of a document (the catalog's /OutputIntents).
public class PDFOutputIntentCollection
{
    private final PDFCosArray cosOutputIntents;

    public PDFOutputIntentCollection()
    {
        this(new PDFCosArray());
    }

    public PDFOutputIntentCollection(PDFCosArray cosOutputIntents)
    {
        this.cosOutputIntents = cosOutputIntents;
    }

    public PDFCosArray getCosOutputIntents()
    {
        return cosOutputIntents;
    }
}
