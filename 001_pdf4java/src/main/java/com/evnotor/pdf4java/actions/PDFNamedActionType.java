package com.evnotor.pdf4java.actions;

/// The predefined viewer actions a named action runs (/N).
public enum PDFNamedActionType
{
    NEXT_PAGE("/NextPage"),
    PREV_PAGE("/PrevPage"),
    FIRST_PAGE("/FirstPage"),
    LAST_PAGE("/LastPage"),
    PRINT("/Print");

    private final String value;

    PDFNamedActionType(String value)
    {
        this.value = value;
    }

    /// The type for a name such as "/NextPage"; null when unknown.
    public static PDFNamedActionType fromString(String value)
    {
        for (PDFNamedActionType type : values())
            if (type.value.equals(value))
                return type;
        return null;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
