/*
 * Records a Do operator whose XObject is an image, keeping the resource name, the image stream and
 * the visual object paired with it.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFImageVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

/// The Do operator painting an image XObject.
public class PDFDisplayImageXObjectOperator extends PDFContentStreamOperator
{
    private final PDFCosName imageID;
    private final PDFCosStream cosImage;
    private final PDFImageVisualObject imageVisualObject;

    /**
     * The type is DISPLAY_XOBJECT, shared with the form variant, so code that must tell an image
     * from a form checks the class, not getType.
     */
    public PDFDisplayImageXObjectOperator(PDFCosName imageID, PDFCosStream cosImage, PDFImageVisualObject imageVisualObject)
    {
        super(PDFContentStreamOperatorType.DISPLAY_XOBJECT);
        this.imageID = imageID;
        this.cosImage = cosImage;
        this.imageVisualObject = imageVisualObject;
    }

    public PDFCosName getImageID()
    {
        return imageID;
    }

    public PDFCosStream getCosImage()
    {
        return cosImage;
    }

    public PDFImageVisualObject getImageVisualObject()
    {
        return imageVisualObject;
    }
}
