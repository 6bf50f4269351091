package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

import java.util.ArrayList;

/// A choice field: its items (/Opt) and selection (/V, /I).
public class PDFListField extends PDFField
{
    private static final int SORT = 0x80000;
    private static final int COMMIT_ON_SELECTION_CHANGE = 0x4000000;

    protected boolean editable;
    private final ArrayList<PDFListItem> items = new ArrayList<>();

    /// Creates a new choice field.
    public PDFListField(String name)
    {
        super(name);
    }

    /// Loads a choice field of the given type from its dictionary, with its items.
    protected PDFListField(String name, PDFFieldType type, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets)
    {
        super(name, type, dictionary, isTopLevel, initWidgets);
        loadItems();
    }

    /// Reads the items from /Opt, whose entries are texts or [export text] pairs.
    protected void loadItems()
    {
        items.clear();
        PDFCosArray options = fieldDictionary.getAsCosArray(PDFCosNames.Opt, null);
        if (options == null)
            return;

        for (int i = 0; i < options.length(); i++)
        {
            PDFCosArray pair = options.getAsCosArray(i, null);
            if (pair != null)
                items.add(new PDFListItem(pair.getAsString(1), pair.getAsString(0)));
            else
                items.add(new PDFListItem(options.getAsString(i), options.getAsString(i)));
        }
    }

    /// Replaces the items by the /Opt entries of FDF data.
    protected void applyFDFOptions(PDFCosArray options)
    {
        throw new UnsupportedOperationException("gap: forms");
    }

    /// Gets the index of the selected item, from /V or else /I, or -1 when none is selected.
    public int getSelectedIndex()
    {
        PDFCosObject value = fieldDictionary.get(PDFCosNames.V);
        String selected = value instanceof PDFCosArray ? ((PDFCosArray) value).getAsString(0)
                : value != null ? value.toString() : null;
        if (selected != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (selected.equals(items.get(i).getValue()))
                    return i;
            }
        }

        PDFCosArray indices = fieldDictionary.getAsCosArray(PDFCosNames.I, null);
        return indices != null && indices.length() > 0 ? indices.getAsInt(0) : -1;
    }

    /// Gets the selected item, or null when none is selected.
    public PDFListItem getSelectedItem()
    {
        int index = getSelectedIndex();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /// Sets whether the items are shown sorted (Sort flag).
    public void setIsSorter(boolean value)
    {
        setFlag(SORT, value);
    }

    /// Sets whether a new selection is committed at once (CommitOnSelChange flag).
    public void setIsCommittedOnSelectionChange(boolean value)
    {
        setFlag(COMMIT_ON_SELECTION_CHANGE, value);
    }

    private void setFlag(int flag, boolean value)
    {
        setFlags(value ? getFlags() | flag : getFlags() & ~flag);
    }
}
