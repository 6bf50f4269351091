/*
 * Keeps the rise of a Ts operator, the vertical shift of the baseline. Positive values raise the
 * text, as for a superscript.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Ts operator.
public class PDFSetTextRiseOperator extends PDFContentStreamOperator
{
    private final double textRise;

    public PDFSetTextRiseOperator(double textRise)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_RISE);
        this.textRise = textRise;
    }

    public double getTextRise()
    {
        return textRise;
    }
}
