package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.PDFNameTree;

/// The files attached to the document (the catalog's /Names /EmbeddedFiles tree).
public class PDFDocumentFileAttachmentCollection
{
    /// The tree, kept flat: its root's /Names holds every name and value.
    private final PDFNameTree nameTree;

    public PDFDocumentFileAttachmentCollection()
    {
        PDFCosDictionaryContainer root = new PDFCosDictionaryContainer();
        root.put(PDFCosNames.Names, new PDFCosArray());
        nameTree = new PDFNameTree(root);
    }

    public PDFDocumentFileAttachmentCollection(PDFCosDocumentCatalog catalog)
    {
        PDFCosDictionary names = catalog.getAsCosDictionary(PDFCosNames.Names, null);
        PDFCosDictionary root = names != null ? names.getAsCosDictionary(PDFCosNames.EmbeddedFiles, null) : null;
        if (root == null)
        {
            root = new PDFCosDictionaryContainer();
            root.put(PDFCosNames.Names, new PDFCosArray());
        }
        nameTree = new PDFNameTree(root);
        nameTree.flattenNameTree();
    }

    /// Attaches the file under its file name.
    public void add(PDFDocumentFileAttachment attachment)
    {
        getCosFileAttachmentsArray().add(new PDFCosString(attachment.getFileName()));
        getCosFileAttachmentsArray().add(attachment.getFileSpec().getCosObject());
    }

    public int size()
    {
        return getCosFileAttachmentsArray().length() / 2;
    }

    public PDFDocumentFileAttachment get(int index)
    {
        return new PDFDocumentFileAttachment(getCosFileAttachmentsArray().getAsCosDictionary(2 * index + 1, null));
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
    public PDFCosArray getCosFileAttachmentsArray()
    {
        return nameTree.getCosNameTree().getAsCosArray(PDFCosNames.Names, null);
    }
}
