/*
 * Keeps a Tf operator: the font's resource name, the size, and the font object the caller supplies
 * for that name.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;

/// The Tf operator.
public class PDFSetTextFontAndSizeOperator extends PDFContentStreamOperator
{
    private final PDFCosName fontID;
    private final double fontSize;
    private final PDFFont font;

    /**
     * The size scales glyphs in text space, so a size of 12 with an identity text matrix gives
     * glyphs 12 units high.
     */
    public PDFSetTextFontAndSizeOperator(PDFCosName fontID, double fontSize, PDFFont font)
    {
        super(PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE);
        this.fontID = fontID;
        this.fontSize = fontSize;
        this.font = font;
    }

    public PDFCosName getFontID()
    {
        return fontID;
    }

    public double getFontSize()
    {
        return fontSize;
    }

    public PDFFont getFont()
    {
        return font;
    }
}
