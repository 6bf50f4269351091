package com.evnotor.pdf4java.content.visualobjects.parser;

import com.evnotor.pdf4java.content.text.extraction.ExtractionContext;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;

/// State shared by a visual object parser and the parsers of its nested forms.
public class ParseContext extends ExtractionContext
{
    private boolean drillIntoNestedFormXObjects;
    private boolean includeUnparsableImages;
    private boolean strict;
    private boolean trackingEnabled;

    /// Creates a context whose resource owner is the given page dictionary or form XObject stream.
    public ParseContext(PDFCosDictionary resourceOwner)
    {
        super(resourceOwner);
    }

    /// The current resource owner; the same value as getResources.
    public PDFCosDictionary getResourceOwner()
    {
        return getResources();
    }

    public void setResourceOwner(PDFCosDictionary value)
    {
        setResources(value);
    }

    /// Same as setResourceOwner.
    public void setContentStreamContainer(PDFCosDictionaryContainer value)
    {
        setResources(value);
    }

    public void setDrillIntoNestedFormXObjects(boolean value)
    {
        drillIntoNestedFormXObjects = value;
    }

    /// True when a form XObject is kept as one object holding its children, i.e. when not drilling into forms.
    public boolean isKeepFormXObjects()
    {
        return !drillIntoNestedFormXObjects;
    }

    public boolean isIncludeUnparsableImages()
    {
        return includeUnparsableImages;
    }

    public void setIncludeUnparsableImages(boolean value)
    {
        includeUnparsableImages = value;
    }

    /// Whether image XObjects are decoded to pixels.
    public boolean isDecodeImages()
    {
        return true;
    }

    public void setStrict(boolean value)
    {
        strict = value;
    }

    public void setTrackingEnabled(boolean value)
    {
        trackingEnabled = value;
    }
}
