/*
 * Keeps the cap style of a J operator as a PDFLineCap value instead of the raw integer operand of
 * the content stream.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.graphics.PDFLineCap;

/// The J operator.
public class PDFSetLineCapOperator extends PDFContentStreamOperator
{
    private final PDFLineCap lineCap;

    public PDFSetLineCapOperator(PDFLineCap lineCap)
    {
        super(PDFContentStreamOperatorType.SET_LINE_CAP);
        this.lineCap = lineCap;
    }

    public PDFLineCap getLineCap()
    {
        return lineCap;
    }
}
