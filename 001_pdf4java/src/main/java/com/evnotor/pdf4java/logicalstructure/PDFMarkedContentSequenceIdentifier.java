package com.evnotor.pdf4java.logicalstructure;

/// A marked-content sequence (by its MCID) of the page the parent structure element is on.
public class PDFMarkedContentSequenceIdentifier extends PDFStructureElementChild
{
    private final int identifier;

    public PDFMarkedContentSequenceIdentifier(int identifier)
    {
        this.identifier = identifier;
    }

    /// The marked-content identifier (MCID).
    public int getIdentifier()
    {
        return identifier;
    }
}
