/*
 * Exposes the document-level JavaScript name tree as a flat list of name/action pairs. Both
 * constructors leave a root whose /Names array holds the pairs: a new collection starts with an
 * empty one, a loaded catalog's tree is flattened first, and an absent tree gets a fresh empty
 * root. add, size and get all index that one array, two slots per block. add appends without
 * sorting, so sort is what puts the entries in name order.
 */
package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.actions.PDFJavaScriptAction;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.PDFNameTree;

/// The document-level JavaScript blocks (the catalog's /Names /JavaScript tree).
public class PDFJavaScriptBlockCollection
{
    /// The tree, kept flat: its root's /Names holds every name and value.
    private final PDFNameTree nameTree;

    public PDFJavaScriptBlockCollection()
    {
        PDFCosDictionaryContainer root = new PDFCosDictionaryContainer();
        root.put(PDFCosNames.Names, new PDFCosArray());
        nameTree = new PDFNameTree(root);
    }

    public PDFJavaScriptBlockCollection(PDFCosDocumentCatalog catalog)
    {
        PDFCosDictionary names = catalog.getAsCosDictionary(PDFCosNames.Names, null);
        PDFCosDictionary root = names != null ? names.getAsCosDictionary(PDFCosNames.JavaScript, null) : null;
        // A missing /Names dictionary or a missing /JavaScript entry both end here with an empty
        // tree; the new root is not put into the catalog.
        if (root == null)
        {
            root = new PDFCosDictionaryContainer();
            root.put(PDFCosNames.Names, new PDFCosArray());
        }
        nameTree = new PDFNameTree(root);
        // Flattening is what lets the index arithmetic below treat the root's /Names as holding
        // every pair.
        nameTree.flattenNameTree();
    }

    public void add(PDFJavaScriptBlock block)
    {
        // The name goes in before the action so names stay at even slots and actions at odd ones;
        // an existing entry with the same name is not checked for.
        getCosJavaScriptArray().add(new PDFCosString(block.getName()));
        getCosJavaScriptArray().add(block.getAction().getCosAction());
    }

    public int size()
    {
        // Two array slots per block: 6 entries give 3 blocks, and an odd trailing entry is dropped
        // by the integer division.
        return getCosJavaScriptArray().length() / 2;
    }

    public PDFJavaScriptBlock get(int index)
    {
        // Block index 2 reads its name from slot 4 and its action from slot 5; a name that is not
        // a string gives a block with a null name.
        PDFCosObject name = getCosJavaScriptArray().get(2 * index);
        PDFCosDictionary action = getCosJavaScriptArray().getAsCosDictionary(2 * index + 1, null);
        return new PDFJavaScriptBlock(name instanceof PDFCosString ? ((PDFCosString)name).getValue() : null, new PDFJavaScriptAction(action));
    }

    public boolean isEmpty()
    {
        return nameTree.isEmpty();
    }

    /// Sorts the entries by name, the order a name tree needs.
    public void sort()
    {
        nameTree.sortTree();
    }

    /// The flat name tree array: name, value, name, value, ...
    public PDFCosArray getCosJavaScriptArray()
    {
        return nameTree.getCosNameTree().getAsCosArray(PDFCosNames.Names, null);
    }
}
