package com.evnotor.pdf4java.document;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.collections.Collection;

/// The items of the document outline, or the children of an outline item.
public class PDFOutlineItemCollection extends Collection<PDFOutlineItem>
{
    private PDFFixedDocument document;

    public PDFOutlineItemCollection()
    {
    }

    /// Sets the document whose outline this is; null detaches it.
    public void setDocument(PDFFixedDocument value)
    {
        document = value;
    }
}
