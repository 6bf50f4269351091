package com.evnotor.pdf4java.core.cos;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/// A name tree: pairs of string keys and values, held in its root's /Names or spread over /Kids.
///
public class PDFNameTree
{
    private final PDFCosDictionaryContainer root;

    /// Creates a view of the tree whose root is root (a plain root is wrapped, sharing its entries).
    ///
    public PDFNameTree(PDFCosDictionary root)
    {
        this.root = root instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer) root
                : root.convertToStandaloneDictionary();
    }

    /// Gets the root of the tree.
    ///
    public PDFCosDictionaryContainer getCosNameTree()
    {
        return root;
    }

    private PDFCosArray names()
    {
        PDFCosArray names = root.getAsCosArray(PDFCosNames.Names, null);
        if (names == null)
        {
            names = new PDFCosArray();
            root.put(PDFCosNames.Names, names);
        }
        return names;
    }

    /// Gets whether the tree holds no pair.
    ///
    public boolean isEmpty()
    {
        PDFCosArray names = root.getAsCosArray(PDFCosNames.Names, null);
        PDFCosArray kids = root.getAsCosArray(PDFCosNames.Kids, null);
        return (names == null || names.length() < 2) && (kids == null || kids.length() == 0);
    }

    /// Moves every pair of the tree into the root's /Names, in tree order; /Kids and /Limits are removed.
    ///
    public void flattenNameTree()
    {
        PDFCosArray flat = new PDFCosArray();
        collect(root, flat, Collections.newSetFromMap(new IdentityHashMap<>()));
        root.remove(PDFCosNames.Kids);
        root.remove(PDFCosNames.Limits);
        root.put(PDFCosNames.Names, flat);
    }

    private static void collect(PDFCosDictionary node, PDFCosArray flat, Set<PDFCosDictionary> seen)
    {
        if (!seen.add(node))
        {
            return;
        }
        PDFCosArray names = node.getAsCosArray(PDFCosNames.Names, null);
        if (names != null)
        {
            for (int i = 0; i + 1 < names.length(); i += 2)
            {
                flat.add(names.get(i));
                flat.add(names.get(i + 1));
            }
        }
        PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);
        if (kids != null)
        {
            for (int i = 0; i < kids.length(); i++)
            {
                PDFCosDictionary kid = kids.getAsCosDictionary(i, null);
                if (kid != null)
                {
                    collect(kid, flat, seen);
                }
            }
        }
    }

    /// Appends the pairs of the root's /Names of other (a flattened tree).
    ///
    public void appendFlatNameTree(PDFNameTree other)
    {
        PDFCosArray otherNames = other.root.getAsCosArray(PDFCosNames.Names, null);
        if (otherNames != null)
        {
            names().addRange(otherNames);
        }
    }

    /// Sorts the pairs of the root's /Names by key (byte order).
    ///
    public void sortTree()
    {
        PDFCosArray names = names();
        ArrayList<PDFCosObject[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < names.length(); i += 2)
        {
            pairs.add(new PDFCosObject[] { names.get(i), names.get(i + 1) });
        }
        pairs.sort((a, b) -> Arrays.compareUnsigned(keyBytes(a[0]), keyBytes(b[0])));
        names.clear();
        for (PDFCosObject[] pair : pairs)
        {
            names.add(pair[0]);
            names.add(pair[1]);
        }
    }

    private static byte[] keyBytes(PDFCosObject key)
    {
        return key instanceof PDFCosString ? ((PDFCosString) key).getBinaryValue()
                : String.valueOf(key).getBytes(StandardCharsets.UTF_8);
    }

    /// Spreads the pairs of the root's /Names over kids of at most pairsPerKid pairs each (with /Limits),
    /// when they do not fit in one node.
    ///
    public void unflattenTree(int pairsPerKid)
    {
        PDFCosArray names = names();
        if (names.length() / 2 <= pairsPerKid)
        {
            return;
        }
        PDFCosArray kids = new PDFCosArray();
        for (int i = 0; i + 1 < names.length(); i += 2 * pairsPerKid)
        {
            PDFCosArray chunk = new PDFCosArray();
            for (int j = i; j + 1 < names.length() && j < i + 2 * pairsPerKid; j += 2)
            {
                chunk.add(names.get(j));
                chunk.add(names.get(j + 1));
            }
            PDFCosArray limits = new PDFCosArray();
            limits.add(chunk.get(0));
            limits.add(chunk.get(chunk.length() - 2));
            PDFCosDictionaryContainer kid = new PDFCosDictionaryContainer();
            kid.put(PDFCosNames.Names, chunk);
            kid.put(PDFCosNames.Limits, limits);
            kids.add(kid);
        }
        root.remove(PDFCosNames.Names);
        root.put(PDFCosNames.Kids, kids);
    }
}
