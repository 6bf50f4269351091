package com.evnotor.pdf4java.core.encodings;

/// A CMap: maps character codes to CIDs or to Unicode.
///
public abstract class PDFCmap
{
    private String name;
    private boolean horizontal = true;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /// Gets whether the CMap is for horizontal writing.
    ///
    public boolean isHorizontal()
    {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal)
    {
        this.horizontal = horizontal;
    }
}
