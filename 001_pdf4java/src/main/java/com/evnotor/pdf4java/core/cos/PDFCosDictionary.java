package com.evnotor.pdf4java.core.cos;

import com.evnotor.pdf4java.core.cos.internal.InternalCosName;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/// Class representing the PDF Dictionary object.
///
public class PDFCosDictionary extends PDFCosObject
{
    /// The dictionary items.
    ///
    protected HashMap<PDFCosName, PDFCosObject> items;

    private boolean modified;

    private int modifiedStamp;

    /// Gets a value indicating whether this dictionary object has been modified.
    ///
    public boolean getModified()
    {
        // A dictionary counts as modified if its own flag is set, or if a directly held plain
        // dictionary or array reports a change, checked recursively.
        if (modified)
        {
            return modified;
        }

        for (Map.Entry<PDFCosName, PDFCosObject> item : items.entrySet())
        {
            PDFCosDictionary dict = item.getValue() instanceof PDFCosDictionary
                    ? (PDFCosDictionary) item.getValue()
                    : null;
            // Only plain dictionaries pass this type check. A nested standalone container has the
            // COS type and is written as its own object, so its changes never mark this dictionary
            // as modified.
            if (dict != null && dict.getType() == PDFCosObjectType.DICTIONARY)
            {
                if (dict.getModified())
                {
                    return dict.getModified();
                }

                continue;
            }

            PDFCosArray array = item.getValue() instanceof PDFCosArray
                    ? (PDFCosArray) item.getValue()
                    : null;
            if (array != null && array.getModified())
            {
                return array.getModified();
            }
        }

        return false;
    }

    /**
     * Sets only this dictionary's own flag. Nested dictionaries and arrays keep theirs, so
     * getModified may still return true after passing false.
     */
    public void setModified(boolean value)
    {
        modified = value;
    }

    /// Gets the items.
    ///
    public HashMap<PDFCosName, PDFCosObject> getItems()
    {
        return items;
    }

    public int size()
    {
        return items.size();
    }

    /// Gets the items keys.
    ///
    /// @return The items keys.
    public String[] getKeys()
    {
        int i = 0;
        String[] result = new String[items.size()];
        for(Map.Entry<PDFCosName, PDFCosObject> item : items.entrySet())
        {
            // Key order follows HashMap iteration and may change after insertions.
            result[i] = item.getKey().getValue();
            i++;
        }
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        sb.append("<<\n");
        for(Map.Entry<PDFCosName, PDFCosObject> entry : items.entrySet())
        {
            PDFCosDictionaryContainer dictionaryContainer = entry.getValue() instanceof PDFCosDictionaryContainer
                    ? (PDFCosDictionaryContainer) entry.getValue()
                    : null;
            if (dictionaryContainer != null) {
                // Containers print as references. If no object number has been assigned yet (0),
                // the source number is used: object 0 with source 12 prints as KEY 12 0 R.
                sb.append(String.format(
                        Locale.US,
                        "%s %d 0 R\n",
                        entry.getKey(),
                        dictionaryContainer.getObjectNumber() != 0 ? dictionaryContainer.getObjectNumber()
                            : dictionaryContainer.getSourceObjectNumber()
                ));
            } else {
                sb.append(String.format(Locale.US, "%s %s\n", entry.getKey(), entry.getValue().toString()));
            }
        }
        sb.append(">>");
        return sb.toString();
    }

    /// Creates a new instance of the PDFCosDictionary class.
    ///
    public PDFCosDictionary()
    {
        // A newly built dictionary starts as modified so that it gets written out.
        items = new HashMap<>();

        modified = true;

        objectType = PDFCosObjectType.DICTIONARY;
    }

    /// Creates a new instance of the PDFCosDictionary class with the specified items.
    ///
    public PDFCosDictionary(HashMap<PDFCosName, PDFCosObject> items)
    {
        // The given map is used as is, not copied, and a null map yields an empty one.
        // Dictionaries built from existing items start unmodified.
        this.items = items != null ? items : new HashMap<>();

        modified = false;

        objectType = PDFCosObjectType.DICTIONARY;
    }

    /// Force the modified state of all the sub-items, recursively.
    ///
    public void forceModifiedReset(boolean isModified, int stamp)
    {
        // The stamp marks a finished visit, so shared or cyclic children are reset once per pass
        // and the recursion ends. A fresh dictionary has stamp 0, so a call with stamp 0 leaves it
        // untouched.
        if (modifiedStamp == stamp)
        {
            return;
        }

        modified = isModified;
        modifiedStamp = stamp;

        for (Map.Entry<PDFCosName, PDFCosObject> item : items.entrySet())
        {
            PDFCosDictionary dict = item.getValue() instanceof PDFCosDictionary
                    ? (PDFCosDictionary) item.getValue()
                    : null;
            // Unlike getModified, this also resets nested containers.
            if (dict != null)
            {
                dict.forceModifiedReset(isModified, stamp);
                continue;
            }

            PDFCosArray array = item.getValue() instanceof PDFCosArray
                    ? (PDFCosArray) item.getValue()
                    : null;
            if (array != null)
            {
                array.forceModifiedReset(isModified, stamp);
            }
        }
    }

    @Override
    public void save(CosOutputWriter writer, long documentEncryptionId)
    {
        this.saveDictionary(writer, documentEncryptionId);
    }

    public void saveDictionary(CosOutputWriter writer, long documentEncryptionId)
    {
        PdfStreamWriter.writeAscii(writer.getStream(), "<<");
        this.saveDictionaryKeys(writer, documentEncryptionId);
        PdfStreamWriter.writeAscii(writer.getStream(), ">>");
    }

    public void saveDictionaryKeys(CosOutputWriter writer, long documentEncryptionId)
    {
        for (Map.Entry<PDFCosName, PDFCosObject> item : items.entrySet())
        {
            // Library-internal entries stay in memory and are never written.
            if (item.getKey() instanceof InternalCosName)
            {
                continue;
            }
            item.getKey().save(writer, documentEncryptionId);
            writer.getStream().writeByte((byte) ' ');

            // Standalone objects are written as an indirect reference by number instead of inline.
            IPDFCosObjectContainer objWrapper = item.getValue() instanceof IPDFCosObjectContainer
                    ? (IPDFCosObjectContainer) item.getValue()
                    : null;
            if (objWrapper != null)
            {
                PdfStreamWriter.writeLong(writer.getStream(), objWrapper.getNumber());
                PdfStreamWriter.writeAscii(writer.getStream(), "0 R");
            }
            else
            {
                item.getValue().save(writer, documentEncryptionId);
            }
        }
    }

    private void validateKey(String key) throws IllegalArgumentException
    {
        if (key == null || key.isEmpty())
        {
            throw new IllegalArgumentException("Dictionary key cannot be null or empty.");
        }
        else if (!key.startsWith("/"))
        {
            throw new IllegalArgumentException("Dictionary key must start with /.");
        }
    }

    /// Gets the value associated with the specified key.
    ///
    public PDFCosObject get(PDFCosName key)
    {
        return items.get(key);
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosIndirectReference getAsCosIndirectReference(PDFCosName key, PDFCosIndirectReference def)
    {
        // Each typed getter returns the default both when the key is absent and when the value has
        // another type. An indirect reference is returned as is and never followed.
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosIndirectReference ? (PDFCosIndirectReference)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosNumber getAsCosNumber(PDFCosName key, PDFCosNumber def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosNumber ? (PDFCosNumber)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosName getAsCosName(PDFCosName key, PDFCosName def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosName ? (PDFCosName)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosString getAsCosString(PDFCosName key, PDFCosString def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosString ? (PDFCosString)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosArray getAsCosArray(PDFCosName key, PDFCosArray def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosArray ? (PDFCosArray)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosDictionary getAsCosDictionary(PDFCosName key, PDFCosDictionary def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosDictionary ? (PDFCosDictionary)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosDictionaryContainer getAsCosContainer(PDFCosName key, PDFCosDictionaryContainer def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public PDFCosStream getAsCosStream(PDFCosName key, PDFCosStream def)
    {
        PDFCosObject value = items.get(key);
        return value instanceof PDFCosStream ? (PDFCosStream)value : def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public byte[] getAsBinary(PDFCosName key, byte[] def)
    {
        PDFCosObject value = items.get(key);
        PDFCosString str = value instanceof PDFCosString ? (PDFCosString)value : null;
        if (str != null)
        {
            return str.getBinaryValue();
        }

        return def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public double getAsNumber(PDFCosName key, double def)
    {
        PDFCosObject value = items.get(key);
        PDFCosNumber number = value instanceof PDFCosNumber ? (PDFCosNumber)value : null;
        if (number != null)
        {
            return number.getValue();
        }

        return def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public long getAsLong(PDFCosName key, long def)
    {
        PDFCosObject value = items.get(key);
        PDFCosNumber number = value instanceof PDFCosNumber ? (PDFCosNumber)value : null;
        if (number != null)
        {
            // The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
            return (long)number.getValue();
        }

        return def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public String getAsString(PDFCosName key, String def)
    {
        PDFCosObject value = items.get(key);
        if (value != null)
        {
            // Any value type is accepted and returned in its toString form.
            return value.toString();
        }

        return def;
    }

    /// Gets the value associated with the specified key. If there is no such value, the specified default will be returned.
    ///
    public boolean getAsBool(PDFCosName key, boolean def)
    {
        PDFCosObject value = items.get(key);
        PDFCosBoolean boolValue = value instanceof PDFCosBoolean ? (PDFCosBoolean)value : null;
        if (boolValue != null)
        {
            return boolValue.getValue();
        }

        return def;
    }

    /// Associates the specified value with the specified key.
    ///
    public void put(PDFCosName key, PDFCosObject value)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("key cannot be null");
        }

        // A null value removes the key instead of storing null.
        if (value != null)
        {
            items.put(key, value);
        }
        else
        {
            items.remove(key);
        }

        // Library-internal entries are never written, so putting one leaves the flag as it was.
        modified |= (key instanceof InternalCosName) == false;
    }

    /// Removes the value for the specified key.
    ///
    public void remove(PDFCosName key)
    {
        items.remove(key);

        // The dictionary is marked modified even when the key was absent.
        modified = true;
    }

    public PDFCosDictionaryContainer convertToStandaloneDictionary()
    {
        // The new container shares this dictionary's map, so later changes through either one show
        // in both.
        return new PDFCosDictionaryContainer(this.items);
    }

    public PDFCosStream convertToStreamDictionary()
    {
        return new PDFCosStream(this.items);
    }

    /// Returns a value indicating whether this object is the same logical structure as the specified PDF object, disregarding any specifics about states and representations.
    ///
    @Override
    public boolean isLogicalMatch(PDFCosObject other)
    {
        // Any dictionary is accepted here, including a container, while the container override
        // rejects plain dictionaries. The result can therefore depend on which side the call is
        // made from.
        PDFCosDictionary otherDict = other instanceof PDFCosDictionary ? (PDFCosDictionary)other : null;
        if (otherDict == null)
        {
            return false;
        }

        // Equal sizes plus every key of the other found here means the two key sets are equal.
        if (otherDict.size() != this.items.size())
        {
            return false;
        }

        for (Map.Entry<PDFCosName, PDFCosObject> item : otherDict.items.entrySet())
        {
            PDFCosObject match = this.items.get(item.getKey());
            if (match == null)
            {
                return false;
            }

            // Values are compared as other-against-this, so the check is only as symmetric as the
            // value types' own isLogicalMatch.
            if (item.getValue().isLogicalMatch(match) == false)
            {
                return false;
            }
        }

        return true;
    }


}
