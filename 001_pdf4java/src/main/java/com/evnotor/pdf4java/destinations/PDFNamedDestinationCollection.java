/*
 * Loads the catalog's named-destination name tree into a list of PDFNamedDestination items and
 * writes the list back as one flat array. The loading constructor flattens the tree, reads its
 * /Names array two entries at a time and resolves each value with
 * PDFDestination.createDestination. sortDestinations reorders the items by their name text.
 * getCosNamedDestinations emits name and array pairs, keeping only items that have both a name and
 * a resolved destination array.
 */
package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.core.collections.Collection;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFNameTree;

import java.util.ArrayList;
import java.util.Comparator;

/// The named destinations of a document (the catalog's /Names /Dests tree).
public class PDFNamedDestinationCollection extends Collection<PDFNamedDestination>
{
    public PDFNamedDestinationCollection()
    {
    }

    /// The named destinations of a catalog, sorted by name when `sort` is true.
    public PDFNamedDestinationCollection(PDFCosDocumentCatalog catalog, boolean sort)
    {
        PDFCosDictionary names = catalog.getAsCosDictionary(PDFCosNames.Names, null);
        // A missing /Names or /Dests leaves the collection empty; the sort below still runs.
        PDFCosDictionary dests = names != null ? names.getAsCosDictionary(PDFCosNames.Dests, null) : null;
        if (dests != null)
        {
            PDFNameTree tree = new PDFNameTree(dests);
            tree.flattenNameTree();
            PDFCosArray pairs = tree.getCosNameTree().getAsCosArray(PDFCosNames.Names, null);
            // The i + 1 bound drops a trailing name that has no value, so an array of 5 entries
            // yields 2 items.
            for (int i = 0; pairs != null && i + 1 < pairs.length(); i += 2)
            {
                PDFNamedDestination namedDestination = new PDFNamedDestination();
                namedDestination.setCosDestinationName(pairs.get(i));
                namedDestination.setDestination(PDFDestination.createDestination(pairs.get(i + 1)));
                add(namedDestination);
            }
        }
        if (sort)
            sortDestinations();
    }

    /// Sorts the destinations by name, the order a name tree needs.
    public void sortDestinations()
    {
        ArrayList<PDFNamedDestination> sorted = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            sorted.add(get(i));
        // Items without a name sort as the empty string, so they come first.
        sorted.sort(Comparator.comparing(d -> d.getName() != null ? d.getName() : ""));
        clear();
        for (PDFNamedDestination namedDestination : sorted)
            add(namedDestination);
    }

    /// The flat name tree array: name, destination array, name, destination array, ...
    public PDFCosArray getCosNamedDestinations()
    {
        PDFCosArray pairs = new PDFCosArray();
        for (int i = 0; i < size(); i++)
        {
            PDFNamedDestination namedDestination = get(i);
            // Skipping keeps the output in strict name and value pairs; a name whose destination
            // could not be resolved has no array and is dropped.
            if (namedDestination.getCosDestinationName() == null || namedDestination.getCosDestination() == null)
                continue;
            pairs.add(namedDestination.getCosDestinationName());
            pairs.add(namedDestination.getCosDestination());
        }
        return pairs;
    }
}
