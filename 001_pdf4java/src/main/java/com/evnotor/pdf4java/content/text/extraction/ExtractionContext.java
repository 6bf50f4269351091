package com.evnotor.pdf4java.content.text.extraction;

import com.evnotor.pdf4java.content.text.PDFTextExtractionOptions;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.graphics.fonts.PDFFontMetrics;

import java.util.HashMap;

/// State shared by a text parser and the parsers of its nested forms.
public class ExtractionContext
{
    private PDFCosDictionary resources;
    private PDFTextExtractionOptions options = new PDFTextExtractionOptions();
    private final HashMap<PDFCosDictionary, FontDecoder> fontDecoders = new HashMap<>();
    private final HashMap<PDFCosDictionary, PDFFontMetrics> fontMetrics = new HashMap<>();

    /// Creates a context whose resource owner is the given page dictionary or form XObject stream.
    public ExtractionContext(PDFCosDictionary resources)
    {
        this.resources = resources;
    }

    /// The current resource owner: the page dictionary or form XObject stream (not its /Resources).
    public PDFCosDictionary getResources()
    {
        return resources;
    }

    public void setResources(PDFCosDictionary value)
    {
        resources = value;
    }

    /// Same as getResources.
    public PDFCosDictionary getContainerDictionary()
    {
        return resources;
    }

    /// Same as setResources.
    public void setPageDictionary(PDFCosDictionary value)
    {
        resources = value;
    }

    public PDFTextExtractionOptions getOptions()
    {
        return options;
    }

    /// Same as getOptions.
    public PDFTextExtractionOptions getTextExtractionOptions()
    {
        return options;
    }

    public void setTextExtractionOptions(PDFTextExtractionOptions value)
    {
        options = value;
    }

    /// Font decoders by font dictionary.
    public HashMap<PDFCosDictionary, FontDecoder> getFontDecoders()
    {
        return fontDecoders;
    }

    /// Font metrics by font dictionary.
    public HashMap<PDFCosDictionary, PDFFontMetrics> getFontMetrics()
    {
        return fontMetrics;
    }
}
