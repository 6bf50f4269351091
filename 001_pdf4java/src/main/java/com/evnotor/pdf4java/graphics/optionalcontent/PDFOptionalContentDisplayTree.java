package com.evnotor.pdf4java.graphics.optionalcontent;

import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// The order in which a viewer lists the optional content groups (/Order).
public class PDFOptionalContentDisplayTree
{
    private PDFOptionalContentDisplayTreeNodeCollection nodes;

    PDFOptionalContentDisplayTree(PDFCosArray order)
    {
        nodes = new PDFOptionalContentDisplayTreeNodeCollection(order);
    }

    /// Gets the top-level nodes.
    public PDFOptionalContentDisplayTreeNodeCollection getNodes()
    {
        return nodes;
    }
}
