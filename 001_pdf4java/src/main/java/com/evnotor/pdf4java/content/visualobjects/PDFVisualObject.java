package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentBase;

/// An object painted on a page, with the graphics state in effect when it was painted.
public abstract class PDFVisualObject
{
    private final PDFContentStreamContainer contentStreamContainer;
    private PDFMatrix ctm;
    private PDFVisualObjectGraphicsState graphicsState;
    private int markedContentIdentifier = -1;
    private PDFOptionalContentBase optionalContentGroup;

    protected PDFVisualObject(PDFContentStreamContainer contentStreamContainer)
    {
        this.contentStreamContainer = contentStreamContainer;
    }

    public abstract PDFVisualObjectType getType();

    /// The page or form XObject whose content paints the object.
    public PDFContentStreamContainer getContentStreamContainer()
    {
        return contentStreamContainer;
    }

    /// The current transformation matrix when the object was painted.
    public PDFMatrix getCTM()
    {
        return ctm;
    }

    public void setCTM(PDFMatrix value)
    {
        ctm = value;
    }

    public PDFVisualObjectGraphicsState getGraphicsState()
    {
        return graphicsState;
    }

    public void setGraphicsState(PDFVisualObjectGraphicsState value)
    {
        graphicsState = value;
    }

    /// The marked content identifier of the object, -1 when none.
    public int getMarkedContentIdentifier()
    {
        return markedContentIdentifier;
    }

    public void setMarkedContentIdentifier(int value)
    {
        markedContentIdentifier = value;
    }

    /// The optional content group (layer) of the object, or null.
    public PDFOptionalContentBase getOptionalContentGroup()
    {
        return optionalContentGroup;
    }

    public void setOptionalContentGroup(PDFOptionalContentBase value)
    {
        optionalContentGroup = value;
    }
}
