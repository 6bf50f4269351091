/*
 * Wraps an outline item dictionary and keeps the destination and action it finds there as objects
 * beside it. The dictionary-based constructor decodes /Dest and /A once; after that the getters
 * return the cached objects, and each setter updates both the cache and the dictionary entry. The
 * two stay in step only while changes go through the setters.
 */
package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.destinations.PDFDestination;

/// An item of the document outline (a bookmark): a title, where it leads, and child items.
public class PDFOutlineItem
{
    private final PDFCosDictionary cosOutlineItem;
    /**
     * Starts empty for every item, including one built over an existing dictionary.
     */
    private final PDFOutlineItemCollection items = new PDFOutlineItemCollection();
    private PDFDestination destination;
    private PDFAction action;

    public PDFOutlineItem()
    {
        cosOutlineItem = new PDFCosDictionaryContainer();
    }

    /// An item over an outline item dictionary; its children are not read.
    public PDFOutlineItem(PDFCosDictionary cosOutlineItem)
    {
        this.cosOutlineItem = cosOutlineItem;
        destination = PDFDestination.createDestination(cosOutlineItem.get(PDFCosNames.Dest));
        PDFCosDictionary cosAction = cosOutlineItem.getAsCosDictionary(PDFCosNames.A, null);
        // Without an /A dictionary the action stays null, while the /Dest value is handed to
        // createDestination even when it is absent.
        if (cosAction != null)
            action = PDFAction.createAction(cosAction);
    }

    public PDFCosDictionary getCosOutlineItem()
    {
        return cosOutlineItem;
    }

    /// The text shown for the item (/Title).
    public String getTitle()
    {
        PDFCosObject title = cosOutlineItem.get(PDFCosNames.Title);
        // A title stored as any other type reads as null.
        return title instanceof PDFCosString ? ((PDFCosString)title).getValue() : null;
    }

    public void setTitle(String value)
    {
        cosOutlineItem.put(PDFCosNames.Title, value != null ? new PDFCosString(value) : null);
    }

    public PDFDestination getDestination()
    {
        return destination;
    }

    public void setDestination(PDFDestination value)
    {
        destination = value;
        // The cached object and the /Dest entry change together; editing the dictionary directly
        // is not seen by getDestination.
        cosOutlineItem.put(PDFCosNames.Dest, PDFDestination.toCosDestination(value));
    }

    public PDFAction getAction()
    {
        return action;
    }

    public void setAction(PDFAction value)
    {
        action = value;
        // A null action puts null under /A; otherwise the action's own dictionary is stored there.
        cosOutlineItem.put(PDFCosNames.A, value != null ? value.getCosAction() : null);
    }

    /// The child items.
    public PDFOutlineItemCollection getItems()
    {
        return items;
    }
}
