package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFTransparencyGroup;

/// A form XObject painted on a page, holding the visual objects of its content.
public class PDFFormXObjectVisualObject extends PDFVisualObject
{
    private String formXObjectID;
    private PDFVisualObjectCollection visualObjects;
    private PDFPoint[] formXObjectCorners;
    private double width;
    private double height;
    private PDFTransparencyGroup transparencyGroup;

    public PDFFormXObjectVisualObject(PDFContentStreamContainer contentStreamContainer)
    {
        super(contentStreamContainer);
    }

    @Override
    public PDFVisualObjectType getType()
    {
        return PDFVisualObjectType.FORM_XOBJECT;
    }

    /// The resource name of the form.
    public String getFormXObjectID()
    {
        return formXObjectID;
    }

    public void setFormXObjectID(String value)
    {
        formXObjectID = value;
    }

    public PDFVisualObjectCollection getVisualObjects()
    {
        return visualObjects;
    }

    public void setVisualObjects(PDFVisualObjectCollection value)
    {
        visualObjects = value;
    }

    /// The corners of the form bounding box on the page, or null when the form has no /BBox.
    public PDFPoint[] getFormXObjectCorners()
    {
        return formXObjectCorners;
    }

    public void setFormXObjectCorners(PDFPoint[] value)
    {
        formXObjectCorners = value;
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double value)
    {
        width = value;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double value)
    {
        height = value;
    }

    /// The transparency group of the form, or null.
    public PDFTransparencyGroup getTransparencyGroup()
    {
        return transparencyGroup;
    }

    public void setTransparencyGroup(PDFTransparencyGroup value)
    {
        transparencyGroup = value;
    }
}
