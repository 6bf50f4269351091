/*
 * Keeps a TJ operator: the array of strings and positioning numbers as read, together with the
 * text visual object paired with it.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosArray;

/// The TJ operator.
public class PDFShowText2Operator extends PDFContentStreamOperator
{
    /**
     * Each number shifts the next glyph by thousandths of a text space unit. For example, -250 at
     * font size 12 moves it right by 3.
     */
    private final PDFCosArray textArray;
    private final PDFTextVisualObject textVisualObject;

    public PDFShowText2Operator(PDFCosArray textArray, PDFTextVisualObject textVisualObject)
    {
        super(PDFContentStreamOperatorType.SHOW_TEXT_2);
        this.textArray = textArray;
        this.textVisualObject = textVisualObject;
    }

    public PDFCosArray getTextArray()
    {
        return textArray;
    }

    public PDFTextVisualObject getTextVisualObject()
    {
        return textVisualObject;
    }
}
