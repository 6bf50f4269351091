/*
 * Keeps the value of a Tw operator: extra space added to each single-byte character code 32 when
 * text is shown.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Tw operator.
public class PDFSetWordSpacingOperator extends PDFContentStreamOperator
{
    private final double wordSpacing;

    public PDFSetWordSpacingOperator(double wordSpacing)
    {
        super(PDFContentStreamOperatorType.SET_WORD_SPACING);
        this.wordSpacing = wordSpacing;
    }

    public double getWordSpacing()
    {
        return wordSpacing;
    }
}
