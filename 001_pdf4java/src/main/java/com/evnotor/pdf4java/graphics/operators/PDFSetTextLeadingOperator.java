/*
 * Keeps the leading of a TL operator, the vertical distance that T*, ' and " move between text
 * lines.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The TL operator.
public class PDFSetTextLeadingOperator extends PDFContentStreamOperator
{
    private final double textLeading;

    public PDFSetTextLeadingOperator(double textLeading)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_LEADING);
        this.textLeading = textLeading;
    }

    public double getTextLeading()
    {
        return textLeading;
    }
}
