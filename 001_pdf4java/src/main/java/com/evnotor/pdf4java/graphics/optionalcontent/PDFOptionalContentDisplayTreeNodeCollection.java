package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// The nodes of one level of the display tree, stored as an /Order array.
public class PDFOptionalContentDisplayTreeNodeCollection
{
    private PDFCosArray array;

    PDFOptionalContentDisplayTreeNodeCollection(PDFCosArray array)
    {
        this.array = array;
    }

    /// Gets the /Order array of this level.
    public PDFCosArray getArray()
    {
        return array;
    }
}
