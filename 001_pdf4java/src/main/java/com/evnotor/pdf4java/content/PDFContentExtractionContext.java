package com.evnotor.pdf4java.content;

import com.evnotor.pdf4java.content.text.PDFTextExtractionOptions;
import com.evnotor.pdf4java.content.text.extraction.ExtractionContext;
import com.evnotor.pdf4java.content.visualobjects.parser.ParseContext;

/// Options and work buffer of one content extraction call.
public class PDFContentExtractionContext
{
    private byte[] buffer;
    private final PDFTextExtractionOptions textExtractionOptions = new PDFTextExtractionOptions();
    private int textSearchResultPrefixLength;
    private int textSearchResultSuffixLength;
    private ParseContext parseContext;

    public PDFContentExtractionContext()
    {
    }

    /// A 1 MiB work buffer, made on first use and reused after.
    public byte[] getBuffer()
    {
        if (buffer == null)
            buffer = new byte[1024 * 1024];
        return buffer;
    }

    public PDFTextExtractionOptions getTextExtractionOptions()
    {
        return textExtractionOptions;
    }

    /// The number of glyphs before a search match returned as its prefix.
    public int getTextSearchResultPrefixLength()
    {
        return textSearchResultPrefixLength;
    }

    public void setTextSearchResultPrefixLength(int value)
    {
        textSearchResultPrefixLength = value;
    }

    /// The number of glyphs after a search match returned as its suffix.
    public int getTextSearchResultSuffixLength()
    {
        return textSearchResultSuffixLength;
    }

    public void setTextSearchResultSuffixLength(int value)
    {
        textSearchResultSuffixLength = value;
    }

    /// The context of text parsing; the same object as zInternalMethod19.
    public ExtractionContext zInternalMethod18()
    {
        return zInternalMethod19();
    }

    /// The context of visual object parsing, made on first use with this context's text options.
    public ParseContext zInternalMethod19()
    {
        if (parseContext == null)
        {
            parseContext = new ParseContext(null);
            parseContext.setTextExtractionOptions(textExtractionOptions);
        }
        return parseContext;
    }
}
