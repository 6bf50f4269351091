/*
 * An immutable record of one render problem: the page index, its PDFRenderingErrorType and a
 * message, all fixed by the constructor and read back through the getters.
 */
package com.evnotor.pdf4java.render;

/// A problem met while rendering a page, recorded instead of thrown.
public class PDFRenderingError
{
    private final int pageIndex;
    private final PDFRenderingErrorType type;
    private final String message;

    public PDFRenderingError(int pageIndex, PDFRenderingErrorType type, String message)
    {
        this.pageIndex = pageIndex;
        this.type = type;
        this.message = message;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public PDFRenderingErrorType getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }
}
