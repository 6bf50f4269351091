package com.evnotor.pdf4java.forms;

import java.util.ArrayList;

/// A field of XFDF data: its full name and its value strings.
public class XfdfField
{
    private final String fullName;
    private final ArrayList<String> values = new ArrayList<>();

    public XfdfField(String fullName)
    {
        this.fullName = fullName;
    }

    /// Gets the fully qualified field name, e.g. "address.city".
    public String getFullName()
    {
        return fullName;
    }

    /// Gets the texts of the field's value elements.
    public ArrayList<String> getValues()
    {
        return values;
    }
}
