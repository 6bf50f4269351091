package com.evnotor.pdf4java.destinations;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNull;

/// A destination that names its page by the page dictionary (destinations inside a document).
public class PDFPageDirectDestination extends PDFPageDestination
{
    private PDFPage page;

    public PDFPageDirectDestination()
    {
        super(PDFCosNull.NULL);
    }

    /// A destination over an existing array; its page object is linked by the document that loads it.
    public PDFPageDirectDestination(PDFCosArray cosDestination)
    {
        super(cosDestination);
    }

    public PDFPage getPage()
    {
        return page;
    }

    public void setPage(PDFPage value)
    {
        page = value;
        cosDestination.set(0, value != null ? value.getCosPage() : PDFCosNull.NULL);
    }
}
