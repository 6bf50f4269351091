package com.evnotor.pdf4java.redaction.contentstream;

import com.evnotor.pdf4java.content.text.extraction.ExtractionContext;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.redaction.PDFContentRedactionType;

import java.util.ArrayList;

/// The redaction areas of a page or form and how each is redacted. The four lists are parallel,
/// one entry per area.
public class RedactionContext extends ExtractionContext
{
    private final ArrayList<PDFStandardRectangle> areas = new ArrayList<>();
    private final ArrayList<PDFRgbColor> redactionColors = new ArrayList<>();
    private final ArrayList<PDFContentRedactionType> redactionTypes = new ArrayList<>();
    private final ArrayList<Boolean> containmentFlags = new ArrayList<>();
    private boolean cloneImages;

    /// Creates a context for the given page dictionary or form XObject stream; glyph positions are always computed.
    public RedactionContext(PDFCosDictionary container)
    {
        super(container);
        getOptions().setEnableExtendedInformation(true);
    }

    /// The areas in page space.
    public ArrayList<PDFStandardRectangle> getAreas()
    {
        return areas;
    }

    /// The colour painted over redacted image pixels of each area.
    public ArrayList<PDFRgbColor> getRedactionColors()
    {
        return redactionColors;
    }

    /// What each area redacts.
    public ArrayList<PDFContentRedactionType> getRedactionTypes()
    {
        return redactionTypes;
    }

    /// For each area, true when a glyph must lie fully inside it to be redacted.
    public ArrayList<Boolean> getContainmentFlags()
    {
        return containmentFlags;
    }

    /// Whether redacted images are written under a new resource name, leaving the original.
    public boolean isCloneImages()
    {
        return cloneImages;
    }

    public void setCloneImages(boolean value)
    {
        cloneImages = value;
    }
}
