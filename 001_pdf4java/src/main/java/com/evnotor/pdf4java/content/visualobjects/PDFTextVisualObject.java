/*
 * Records one text run painted on a page, together with the text state that applied to it:
 * rendering mode, text matrix, spacing, scaling, leading, rise and font. The run is fixed at
 * construction and cannot be replaced. Everything else is a mutable field with a plain getter and
 * setter, filled in after the object is created. Numeric state starts at 0 and object references
 * start at null until set. getType always reports TEXT.
 */
package com.evnotor.pdf4java.content.visualobjects;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.text.PDFTextRun;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;

/// A text run painted on a page, with the text state in effect.
public class PDFTextVisualObject extends PDFVisualObject
{
    /**
     * Final, with no setter: the run is the one value tied to the object for its whole life.
     */
    private final PDFTextRun textRun;
    private PDFTextRenderingMode renderingMode;
    private PDFMatrix textMatrix;
    private double characterSpacing;
    private double wordSpacing;
    /**
     * Starts at 0 like the other numeric fields, so an unset value cannot be told from an explicit
     * 0.
     */
    private double horizontalScaling;
    private double textLeading;
    private double textRise;
    /**
     * The resolved font dictionary. fontDictionaryID keeps the resource name separately, and the
     * two are never synchronised here.
     */
    private PDFCosDictionary fontDictionary;
    private String fontDictionaryID;

    public PDFTextVisualObject(PDFTextRun textRun, PDFContentStreamContainer contentStreamContainer)
    {
        super(contentStreamContainer);
        // Stored as given, with no null check.
        this.textRun = textRun;
    }

    @Override
    public PDFVisualObjectType getType()
    {
        return PDFVisualObjectType.TEXT;
    }

    public PDFTextRun getTextRun()
    {
        return textRun;
    }

    public PDFTextRenderingMode getRenderingMode()
    {
        return renderingMode;
    }

    public void setRenderingMode(PDFTextRenderingMode value)
    {
        renderingMode = value;
    }

    public PDFMatrix getTextMatrix()
    {
        return textMatrix;
    }

    public void setTextMatrix(PDFMatrix value)
    {
        textMatrix = value;
    }

    public double getCharacterSpacing()
    {
        return characterSpacing;
    }

    public void setCharacterSpacing(double value)
    {
        characterSpacing = value;
    }

    public double getWordSpacing()
    {
        return wordSpacing;
    }

    public void setWordSpacing(double value)
    {
        wordSpacing = value;
    }

    public double getHorizontalScaling()
    {
        return horizontalScaling;
    }

    public void setHorizontalScaling(double value)
    {
        horizontalScaling = value;
    }

    public double getTextLeading()
    {
        return textLeading;
    }

    public void setTextLeading(double value)
    {
        textLeading = value;
    }

    public double getTextRise()
    {
        return textRise;
    }

    public void setTextRise(double value)
    {
        textRise = value;
    }

    public PDFCosDictionary getFontDictionary()
    {
        return fontDictionary;
    }

    public void setFontDictionary(PDFCosDictionary value)
    {
        fontDictionary = value;
    }

    /// The resource name of the font.
    public String getFontDictionaryID()
    {
        return fontDictionaryID;
    }

    public void setFontDictionaryID(String value)
    {
        fontDictionaryID = value;
    }
}
