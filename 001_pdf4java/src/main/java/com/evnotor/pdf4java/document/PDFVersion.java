package com.evnotor.pdf4java.document;

/// The version of the PDF specification a file follows (catalog /Version, file header).
public enum PDFVersion
{
    V1_0("/1.0"),
    V1_1("/1.1"),
    V1_2("/1.2"),
    V1_3("/1.3"),
    V1_4("/1.4"),
    V1_5("/1.5"),
    V1_6("/1.6"),
    V1_7("/1.7"),
    V2_0("/2.0");

    private final String value;

    PDFVersion(String value)
    {
        this.value = value;
    }

    /// The version for a name such as "/1.4" (the leading '/' may be absent); null when unknown.
    public static PDFVersion fromString(String value)
    {
        if (value == null)
            return null;
        if (!value.startsWith("/"))
            value = "/" + value;
        for (PDFVersion version : values())
            if (version.value.equals(value))
                return version;
        return null;
    }

    /// The PDF name, with its leading '/'.
    @Override
    public String toString()
    {
        return value;
    }
}
