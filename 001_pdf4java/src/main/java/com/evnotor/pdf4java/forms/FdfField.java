package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

/// A field of FDF data: its full name and its FDF field dictionary.
public class FdfField
{
    private final String fullName;
    private final PDFCosDictionary cosField;

    public FdfField(String fullName, PDFCosDictionary cosField)
    {
        this.fullName = fullName;
        this.cosField = cosField;
    }

    /// Gets the fully qualified field name, e.g. "address.city".
    public String getFullName()
    {
        return fullName;
    }

    /// Gets the FDF field dictionary.
    public PDFCosDictionary getCosField()
    {
        return cosField;
    }

    /// Gets the field value (/V), or null.
    public PDFCosObject getValue()
    {
        return cosField.get(PDFCosNames.V);
    }

    /// Gets the options of a choice field (/Opt), or null.
    public PDFCosArray getOptions()
    {
        return cosField.getAsCosArray(PDFCosNames.Opt, null);
    }

    /// Gets the field flags (/Ff), or Long.MAX_VALUE when absent.
    public long getFlags()
    {
        return getLong(PDFCosNames.Ff);
    }

    /// Gets the flags to set (/SetFf), or Long.MAX_VALUE when absent.
    public long getSetFlags()
    {
        return getLong(new PDFCosName("/SetFf"));
    }

    /// Gets the flags to clear (/ClearFf), or Long.MAX_VALUE when absent.
    public long getClearFlags()
    {
        return getLong(new PDFCosName("/ClearFf"));
    }

    private long getLong(PDFCosName key)
    {
        return cosField.getAsLong(key, Long.MAX_VALUE);
    }
}
