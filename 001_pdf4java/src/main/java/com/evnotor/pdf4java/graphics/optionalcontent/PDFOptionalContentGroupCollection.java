package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;

import java.util.ArrayList;

/// A list of optional content groups and sets, optionally named (by resource name). When the
/// list mirrors a COS array, every change is written into it unless events are suspended;
/// resuming events writes the array once. A list that does not allow changes rejects them.
public class PDFOptionalContentGroupCollection
{
    private ArrayList<PDFOptionalContentBase> items = new ArrayList<PDFOptionalContentBase>();
    private ArrayList<String> names = new ArrayList<String>();
    private boolean allowChanges;
    private boolean suspendEvents;
    private PDFCosArray cosArray;

    /// Creates an empty list; allowChanges false makes it read-only until setAllowChanges(true).
    public PDFOptionalContentGroupCollection(boolean allowChanges)
    {
        this.allowChanges = allowChanges;
    }

    /// Creates an empty list that mirrors the COS array.
    PDFOptionalContentGroupCollection(PDFCosArray cosArray)
    {
        this(true);
        this.cosArray = cosArray;
    }

    public void setAllowChanges(boolean value)
    {
        allowChanges = value;
    }

    /// Suspends or resumes writing into the mirrored COS array; resuming writes it.
    public void setSuspendEvents(boolean value)
    {
        suspendEvents = value;
        if (!value)
            updateCosArray();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public PDFOptionalContentBase get(int index)
    {
        return items.get(index);
    }

    /// Gets the item added under the name, or null.
    public PDFOptionalContentBase get(String name)
    {
        int index = names.indexOf(name);
        return index >= 0 ? items.get(index) : null;
    }

    public void add(PDFOptionalContentBase item)
    {
        add(null, item);
    }

    /// Adds the item under the name.
    public void add(String name, PDFOptionalContentBase item)
    {
        checkChanges();
        items.add(item);
        names.add(name);
        updateCosArray();
    }

    public void set(int index, PDFOptionalContentBase item)
    {
        checkChanges();
        items.set(index, item);
        updateCosArray();
    }

    public void clear()
    {
        checkChanges();
        items.clear();
        names.clear();
        updateCosArray();
    }

    /// Gets the group whose /OCG dictionary is the given one, or null.
    public PDFOptionalContentGroup findByCosOC(PDFCosDictionary cosOC)
    {
        for (PDFOptionalContentBase item : items)
            if (item instanceof PDFOptionalContentGroup && item.getCosOC() == cosOC)
                return (PDFOptionalContentGroup)item;
        return null;
    }

    private void checkChanges()
    {
        if (!allowChanges)
            throw new IllegalStateException("The collection does not allow changes.");
    }

    private void updateCosArray()
    {
        if (cosArray == null || suspendEvents)
            return;
        cosArray.clear();
        for (PDFOptionalContentBase item : items)
            cosArray.add(item.getCosOC());
    }
}
