/*
 * Records a Do operator whose XObject is a form and keeps only its resource name. Its type is
 * DISPLAY_XOBJECT, the same as the image variant, so the class tells them apart.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;

/// The Do operator painting a form XObject.
public class PDFDisplayFormXObjectOperator extends PDFContentStreamOperator
{
    private final PDFCosName formXObjectID;

    public PDFDisplayFormXObjectOperator(PDFCosName formXObjectID)
    {
        super(PDFContentStreamOperatorType.DISPLAY_XOBJECT);
        this.formXObjectID = formXObjectID;
    }

    public PDFCosName getFormXObjectID()
    {
        return formXObjectID;
    }
}
