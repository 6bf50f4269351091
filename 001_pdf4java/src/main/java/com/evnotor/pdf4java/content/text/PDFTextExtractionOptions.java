package com.evnotor.pdf4java.content.text;

import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

/// Options of text extraction.
public class PDFTextExtractionOptions
{
    private boolean enableExtendedInformation;
    private PDFDisplayRectangle displayExtractionBounds;
    private PDFStandardRectangle standardExtractionBounds;
    private boolean includePartialMatches;
    private boolean useActualTextIfAvailable;

    /// Whether glyph positions (runs, corners) are computed.
    public boolean getEnableExtendedInformation()
    {
        return enableExtendedInformation;
    }

    public void setEnableExtendedInformation(boolean value)
    {
        enableExtendedInformation = value;
    }

    /// The area of the page, in display coordinates, from which text is extracted; null for the whole page.
    public PDFDisplayRectangle getDisplayExtractionBounds()
    {
        return displayExtractionBounds;
    }

    public void setDisplayExtractionBounds(PDFDisplayRectangle value)
    {
        displayExtractionBounds = value;
    }

    /// The extraction area in page (standard) coordinates, derived from the display bounds.
    public PDFStandardRectangle getStandardExtractionBounds()
    {
        return standardExtractionBounds;
    }

    public void setStandardExtractionBounds(PDFStandardRectangle value)
    {
        standardExtractionBounds = value;
    }

    /// Whether a glyph or word partly inside the extraction bounds is kept.
    public boolean getIncludePartialMatches()
    {
        return includePartialMatches;
    }

    public void setIncludePartialMatches(boolean value)
    {
        includePartialMatches = value;
    }

    /// Whether the /ActualText of a /Span marked content replaces the text shown inside it.
    public boolean getUseActualTextIfAvailable()
    {
        return useActualTextIfAvailable;
    }

    public void setUseActualTextIfAvailable(boolean value)
    {
        useActualTextIfAvailable = value;
    }
}
