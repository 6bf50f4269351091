/*
 * Represents a PDF array: an ordered list of COS objects with typed lookups, number conversion,
 * serialisation and structural comparison. Each mutating method sets the array's own modified
 * flag. getModified also recurses into plain dictionaries and arrays held as items, so a change
 * deep inside counts. forceModifiedReset pushes a flag value down the whole tree, and a stamp
 * stops it from handling a shared child twice in one pass. When saved, standalone items are
 * written as references and everything else is written inline.
 */
package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

import java.util.ArrayList;

/// A PDF array.
///
public class PDFCosArray extends PDFCosObject
{
    /// The array items.
    ///
    protected ArrayList<PDFCosObject> items;

    /**
     * This array's own flag only; getModified combines it with the state of the items.
     */
    private boolean modified;

    /**
     * Last stamp passed to forceModifiedReset. It starts at 0, so a call with stamp 0 on a fresh
     * array returns at once and changes nothing.
     */
    private int modifiedStamp;

    /// Creates an empty array; a new array counts as modified.
    ///
    public PDFCosArray()
    {
        items = new ArrayList<>();
        // A new array starts modified, so getModified is true until a reset.
        modified = true;
        // Subclass constructors run after this and may replace the type, as PDFCosArrayContainer
        // does with COS.
        objectType = PDFCosObjectType.ARRAY;
    }

    /// Creates an array of numbers.
    ///
    public PDFCosArray(double[] values)
    {
        // this() runs first so the list exists and the flag is set. For example, {1, 2.5} yields
        // two PDFCosNumber items.
        this();
        for (double v : values)
        {
            items.add(new PDFCosNumber(v));
        }
    }

    /// Gets whether the array, or a plain dictionary or array it holds, has been modified.
    ///
    public boolean getModified()
    {
        // The own flag is checked first; the item scan is needed only when it is clear.
        if (modified)
        {
            return true;
        }
        for (PDFCosObject item : items)
        {
            // Both class and type must match. Standalone containers such as PDFCosArrayContainer
            // report type COS and are skipped, since they are written as objects of their own.
            if (item instanceof PDFCosDictionary && item.getType() == PDFCosObjectType.DICTIONARY
                    && ((PDFCosDictionary) item).getModified())
            {
                return true;
            }
            if (item instanceof PDFCosArray && item.getType() == PDFCosObjectType.ARRAY
                    && ((PDFCosArray) item).getModified())
            {
                return true;
            }
        }
        return false;
    }

    /// Sets only this array's own flag.
    ///
    public void setModified(boolean value)
    {
        modified = value;
    }

    /// Forces the modified state of this array and its items, recursively, once per stamp.
    ///
    public void forceModifiedReset(boolean isModified, int stamp)
    {
        // A matching stamp means this array was already handled in this pass; this also ends
        // cycles. Each pass needs a new stamp, otherwise a repeat call does nothing.
        if (modifiedStamp == stamp)
        {
            return;
        }
        modified = isModified;
        modifiedStamp = stamp;
        for (PDFCosObject item : items)
        {
            // The test here is by class only, so unlike getModified, standalone containers are
            // reset too.
            if (item instanceof PDFCosDictionary)
            {
                ((PDFCosDictionary) item).forceModifiedReset(isModified, stamp);
            }
            else if (item instanceof PDFCosArray)
            {
                ((PDFCosArray) item).forceModifiedReset(isModified, stamp);
            }
        }
    }

    /// Gets the items.
    ///
    public ArrayList<PDFCosObject> getItems()
    {
        // The live list is returned, so edits made through it do not set modified.
        return items;
    }

    public int length()
    {
        return items.size();
    }

    public PDFCosObject get(int index)
    {
        return items.get(index);
    }

    public void set(int index, PDFCosObject value)
    {
        // An out-of-range index throws from ArrayList before the flag is set.
        items.set(index, value);
        modified = true;
    }

    public void add(PDFCosObject value)
    {
        items.add(value);
        modified = true;
    }

    /// Appends the items of other.
    ///
    public void addRange(PDFCosArray other)
    {
        // The item objects are shared with other, not copied; other itself is left unchanged.
        items.addAll(other.items);
        modified = true;
    }

    public void insert(int index, PDFCosObject value)
    {
        items.add(index, value);
        modified = true;
    }

    public void removeAt(int index)
    {
        items.remove(index);
        modified = true;
    }

    /// Removes the first occurrence of value (by identity).
    ///
    public void remove(PDFCosObject value)
    {
        int index = indexOf(value);
        if (index >= 0)
        {
            removeAt(index);
        }
    }

    /// Gets the index of value (by identity), or -1.
    ///
    public int indexOf(PDFCosObject value)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compared with ==, so an equal but distinct object is not found.
            if (items.get(i) == value)
            {
                return i;
            }
        }
        return -1;
    }

    public void clear()
    {
        items.clear();
        modified = true;
    }

    private PDFCosObject item(int index)
    {
        // Any out-of-range index, negative included, gives null instead of throwing, so every
        // getAs method below falls back to its default.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /// Gets the item at index when it is an array, else def.
    ///
    public PDFCosArray getAsCosArray(int index, PDFCosArray def)
    {
        // For example, index 5 of a 3-item array and an item of another class both yield def.
        PDFCosObject value = item(index);
        return value instanceof PDFCosArray ? (PDFCosArray) value : def;
    }

    public PDFCosDictionaryContainer getAsCosContainer(int index, PDFCosDictionaryContainer def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer) value : def;
    }

    public PDFCosDictionary getAsCosDictionary(int index, PDFCosDictionary def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosDictionary ? (PDFCosDictionary) value : def;
    }

    public PDFCosIndirectReference getAsCosIndirectReference(int index, PDFCosIndirectReference def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosIndirectReference ? (PDFCosIndirectReference) value : def;
    }

    public PDFCosName getAsCosName(int index, PDFCosName def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosName ? (PDFCosName) value : def;
    }

    public PDFCosNumber getAsCosNumber(int index, PDFCosNumber def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosNumber ? (PDFCosNumber) value : def;
    }

    public PDFCosStream getAsCosStream(int index, PDFCosStream def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosStream ? (PDFCosStream) value : def;
    }

    public PDFCosString getAsCosString(int index, PDFCosString def)
    {
        PDFCosObject value = item(index);
        return value instanceof PDFCosString ? (PDFCosString) value : def;
    }

    /// Gets the number at index truncated to int, or 0.
    ///
    public int getAsInt(int index)
    {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
        // out-of-range values clamp to the int limits.
        return (int) getAsNumber(index);
    }

    /// Gets the number at index, or 0.
    ///
    public double getAsNumber(int index)
    {
        PDFCosObject value = item(index);
        // Missing items and non-numbers both give 0, so a 0 result is ambiguous.
        return value instanceof PDFCosNumber ? ((PDFCosNumber) value).getValue() : 0;
    }

    /// Gets the item at index in its toString form, or null.
    ///
    public String getAsString(int index)
    {
        PDFCosObject value = item(index);
        return value != null ? value.toString() : null;
    }

    /// Gets the numbers of the array; other items give 0.
    ///
    public double[] toDoubleArray()
    {
        // For example, [1 /Name 3] gives {1, 0, 3}.
        double[] result = new double[items.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = getAsNumber(i);
        }
        return result;
    }

    public int[] toIntArray()
    {
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = getAsInt(i);
        }
        return result;
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        saveArray(writer, documentEncryptionId);
    }

    /// Writes "[a b c]"; standalone objects are written as references.
    ///
    public void saveArray(CosOutputWriter writer, long documentEncryptionId)
    {
        writer.getStream().writeByte((byte) '[');
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
            {
                // Single spaces go between items only, none before the first item or after the
                // last.
                writer.getStream().writeByte((byte) ' ');
            }
            PDFCosObject item = items.get(i);
            // A standalone item is referenced by its write number with generation 0, and its body
            // is written by its own write method. The number must already be assigned in this
            // session.
            if (item instanceof IPDFCosObjectContainer)
            {
                PdfStreamWriter.writeLong(writer.getStream(), ((IPDFCosObjectContainer) item).getNumber());
                PdfStreamWriter.writeAscii(writer.getStream(), "0 R");
            }
            else
            {
                // documentEncryptionId is passed to inline items unchanged.
                item.save(writer, documentEncryptionId);
            }
        }
        writer.getStream().writeByte((byte) ']');
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            PDFCosObject item = items.get(i);
            // Only dictionary containers print as references here. Other standalone objects, such
            // as array containers, print inline through their own toString.
            if (item instanceof PDFCosDictionaryContainer)
            {
                PDFCosDictionaryContainer c = (PDFCosDictionaryContainer) item;
                // Falls back to the source number when none has been assigned for writing: an
                // object read as 12 and not yet renumbered prints 12 0 R.
                sb.append(c.getObjectNumber() != 0 ? c.getObjectNumber() : c.getSourceObjectNumber()).append(" 0 R");
            }
            else
            {
                sb.append(item);
            }
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        // Arrays of different length never match. Otherwise items are compared pairwise in order,
        // each by its own isLogicalMatch.
        if (!(other instanceof PDFCosArray) || ((PDFCosArray) other).items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isLogicalMatch(((PDFCosArray) other).items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public PDFCosObject shallowClone()
    {
        PDFCosArray copy = (PDFCosArray) super.shallowClone();
        // A new list holding the same item objects: adding or removing items on the copy leaves
        // this array's list alone, but the items themselves are not cloned.
        copy.items = new ArrayList<>(items);
        return copy;
    }
}
