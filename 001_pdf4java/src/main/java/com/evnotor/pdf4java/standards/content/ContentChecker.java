package com.evnotor.pdf4java.standards.content;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.internal.PDFContentParser;

/// Parses page content and records which device colour families it uses (PDF/A output intent check).
public class ContentChecker extends PDFContentParser
{
    public ContentChecker(PDFContentStreamContainer contentStreamContainer, byte[] workBuffer)
    {
        super(contentStreamContainer, workBuffer);
    }

    /// True when the parsed content paints with RGB colours.
    public boolean usesRgb()
    {
        throw new UnsupportedOperationException("gap: pdfa");
    }

    /// True when the parsed content paints with CMYK colours.
    public boolean usesCmyk()
    {
        throw new UnsupportedOperationException("gap: pdfa");
    }

    /// True when the parsed content paints with gray colours.
    public boolean usesGray()
    {
        throw new UnsupportedOperationException("gap: pdfa");
    }
}
