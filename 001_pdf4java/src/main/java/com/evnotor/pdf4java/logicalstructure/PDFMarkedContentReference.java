package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.PDFPage;

/// A marked-content sequence on another page than the parent structure element's (/Type /MCR).
public class PDFMarkedContentReference extends PDFStructureElementChild
{
    private PDFPage page;
    private int identifier;

    public PDFMarkedContentReference()
    {
    }

    public PDFPage getPage()
    {
        return page;
    }

    public void setPage(PDFPage value)
    {
        page = value;
    }

    /// The marked-content identifier (MCID).
    public int getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(int value)
    {
        identifier = value;
    }
}
