/*
 * Keeps the value of a Tc operator: extra space added after each glyph, in unscaled text space
 * units. Zero is the default and adds nothing.
 */
package com.evnotor.pdf4java.graphics.operators;

/// The Tc operator.
public class PDFSetCharacterSpacingOperator extends PDFContentStreamOperator
{
    private final double characterSpacing;

    public PDFSetCharacterSpacingOperator(double characterSpacing)
    {
        super(PDFContentStreamOperatorType.SET_CHARACTER_SPACING);
        this.characterSpacing = characterSpacing;
    }

    public double getCharacterSpacing()
    {
        return characterSpacing;
    }
}
