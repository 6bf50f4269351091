package com.evnotor.pdf4java.logicalstructure;

import com.evnotor.pdf4java.core.collections.Collection;

/// The attribute objects of a structure element.
public class PDFStructureElementAttributeCollection extends Collection<PDFStructureElementAttribute>
{
    public PDFStructureElementAttributeCollection()
    {
    }
}
