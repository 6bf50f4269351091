package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/// A choice field: its items (/Opt) and selection (/V, /I).
public class PDFListField extends PDFField
{
    private static final int EDIT = 0x40000;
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
        if (options == null)
            return;
        fieldDictionary.put(PDFCosNames.Opt, options);
        loadItems();
    }

    /// Gets the items, in list order.
    public List<PDFListItem> getItems()
    {
        return Collections.unmodifiableList(items);
    }

    /// Adds an item at the end of the list, as an [export text] pair of /Opt.
    public void addItem(PDFListItem item)
    {
        PDFCosArray options = fieldDictionary.getAsCosArray(PDFCosNames.Opt, null);
        if (options == null)
        {
            options = new PDFCosArray();
            fieldDictionary.put(PDFCosNames.Opt, options);
        }
        PDFCosArray pair = new PDFCosArray();
        pair.add(new PDFCosString(item.getValue()));
        pair.add(new PDFCosString(item.getName()));
        options.add(pair);
        items.add(item);
        // the value stays; the widgets are drawn again with the new item
        setValue(fieldDictionary.get(PDFCosNames.V));
    }

    /// Selects the item at the index, or none for -1, and rebuilds the widget appearances.
    public void setSelectedIndex(int index)
    {
        if (index < -1 || index >= items.size())
            throw new IndexOutOfBoundsException("No item at " + index);
        updateFromXMLField(index == -1 ? new String[0] : new String[] { items.get(index).getValue() });
    }

    /// Selects the item whose export value is the value. A value the list does not hold is kept
    /// as typed text when the field is editable (Edit flag) and refused otherwise.
    ///
    /// @throws IllegalArgumentException the value is not listed and the field is not editable.
    public void setSelectedValue(String value)
    {
        updateFromXMLField(new String[] { value });
    }

    /// Sets the selected values (/V, and their indices /I); no value clears the selection.
    @Override
    public void updateFromXMLField(String[] values)
    {
        PDFCosArray selected = new PDFCosArray();
        PDFCosArray indices = new PDFCosArray();
        for (String value : values)
        {
            int index = indexOf(value);
            if (index == -1 && (getFlags() & EDIT) == 0)
                throw new IllegalArgumentException("'" + value + "' is not an item of the field " + getName());
            selected.add(new PDFCosString(value));
            if (index != -1)
                indices.add(new PDFCosNumber(index));
        }
        fieldDictionary.put(PDFCosNames.I, indices.length() > 0 ? indices : null);
        setValue(values.length == 0 ? null : values.length == 1 ? selected.get(0) : selected);
    }

    private int indexOf(String value)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (Objects.equals(items.get(i).getValue(), value))
                return i;
        }
        return -1;
    }

    /// Gets whether the item at the index is one of the selected values (/V).
    boolean isSelected(int index)
    {
        PDFCosArray values = valueArray(fieldDictionary.get(PDFCosNames.V));
        for (int i = 0; i < values.length(); i++)
        {
            if (items.get(index).getValue().equals(values.getAsString(i)))
                return true;
        }
        return false;
    }

    /// Gets the text a widget shows: the selected item's, or the typed value of an editable
    /// field; null when there is none.
    String getSelectedText()
    {
        PDFListItem item = getSelectedItem();
        return item != null ? item.getName() : (getFlags() & EDIT) != 0 ? getValue() : null;
    }

    /// Gets the index of the selected item, from /V or else /I, or -1 when none is selected.
    public int getSelectedIndex()
    {
        PDFCosObject value = fieldDictionary.get(PDFCosNames.V);
        String selected = value instanceof PDFCosArray ? ((PDFCosArray) value).getAsString(0)
                : value != null ? value.toString() : null;
        int index = selected != null ? indexOf(selected) : -1;
        if (index != -1)
            return index;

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
}
