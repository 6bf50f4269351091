/*
 * Keeps a " operator: the string, the word spacing and the character spacing it sets, and the
 * paired text visual object.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFTextVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosString;

/// The " operator.
public class PDFShowText4Operator extends PDFContentStreamOperator
{
    private final PDFCosString text;
    private final double wordSpacing;
    private final double characterSpacing;
    private final PDFTextVisualObject textVisualObject;

    /**
     * In the content stream the operands appear as word spacing, character spacing, then the
     * string. Both spacings are set before the move to the next line and the show.
     */
    public PDFShowText4Operator(PDFCosString text, double wordSpacing, double characterSpacing, PDFTextVisualObject textVisualObject)
    {
        super(PDFContentStreamOperatorType.SHOW_TEXT_4);
        this.text = text;
        this.wordSpacing = wordSpacing;
        this.characterSpacing = characterSpacing;
        this.textVisualObject = textVisualObject;
    }

    public PDFCosString getText()
    {
        return text;
    }

    public double getWordSpacing()
    {
        return wordSpacing;
    }

    public double getCharacterSpacing()
    {
        return characterSpacing;
    }

    public PDFTextVisualObject getTextVisualObject()
    {
        return textVisualObject;
    }
}
