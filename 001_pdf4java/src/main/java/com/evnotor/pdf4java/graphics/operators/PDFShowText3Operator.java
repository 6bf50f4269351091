/*
 * Keeps a ' operator, which moves to the next line as T* does and then shows the string. The text
 * visual object is kept alongside the string.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// The ' operator.
public class PDFShowText3Operator extends PDFContentStreamOperator
{
    private final PDFCosString text;
    private final PDFTextVisualObject textVisualObject;

    public PDFShowText3Operator(PDFCosString text, PDFTextVisualObject textVisualObject)
    {
        super(PDFContentStreamOperatorType.SHOW_TEXT_3);
        this.text = text;
        this.textVisualObject = textVisualObject;
    }

    public PDFCosString getText()
    {
        return text;
    }

    public PDFTextVisualObject getTextVisualObject()
    {
        return textVisualObject;
    }
}
