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

    /// Reads one code at data[offset] by the CMap's codespaces; used[0] receives its length in bytes.
    ///
    public abstract int decodeCodepoint(byte[] data, int offset, int[] used);

    /// Gets the value (CID, or UTF-16 unit for a CID-to-Unicode CMap) of a code, or -1 when unmapped.
    ///
    public abstract int getCID(int code);

    /// Gets the Unicode text of a code of a CID-to-Unicode CMap, or null when unmapped.
    ///
    public abstract String getUnicode(int code);
}
