/*
 * Records one shading painted on a page: the shading object and the resource name it was found
 * under, both null until set. getType always reports SHADING.
 */
package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;

/// A shading painted by the sh operator.
public class PDFShadingVisualObject extends PDFVisualObject
{
    private PDFShading shading;
    /**
     * Set independently of shading, so either one can be present without the other.
     */
    private String shadingID;

    public PDFShadingVisualObject(PDFContentStreamContainer contentStreamContainer)
    {
        super(contentStreamContainer);
    }

    @Override
    public PDFVisualObjectType getType()
    {
        return PDFVisualObjectType.SHADING;
    }

    public PDFShading getShading()
    {
        return shading;
    }

    public void setShading(PDFShading value)
    {
        shading = value;
    }

    /// The resource name of the shading.
    public String getShadingID()
    {
        return shadingID;
    }

    public void setShadingID(String value)
    {
        shadingID = value;
    }
}
