/*
 * Measures and writes text in Helvetica. Each call makes a new PDFStandardFont at the requested
 * size, so no font state is kept between calls.
 */
package com.evnotor.pdf4java.graphics.fonts.builtin.measure;

import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

import java.nio.charset.StandardCharsets;

/// The text measurer of the built-in font, Helvetica.
public class DefaultTextMeasurer implements TextMeasurer
{
    @Override
    public double measureWidth(String text, double fontSize)
    {
        return new PDFStandardFont(PDFStandardFontFace.HELVETICA, fontSize).measureString(text);
    }

    @Override
    public String buildTextContent(String text, double fontSize, String fontName)
    {
        byte[] array = new PDFStandardFont(PDFStandardFontFace.HELVETICA, fontSize).convertString(text, false);
        // The bytes from convertString become the contents of a TJ array. The leading slash of the
        // font resource name is added here.
        return "BT /" + fontName + " " + fontSize + " Tf [" + new String(array, StandardCharsets.US_ASCII) + "] TJ ET\n";
    }

    /**
     * Rescales the cap height from 1/1000 em to 2048 units per em: 718 * 2048 / 1000 = 1470.464,
     * which rounds to 1470.
     */
    @Override
    public int getHeightInFontUnits()
    {
        // the cap height of Helvetica, 718/1000 em
        return (int) Math.round(new PDFStandardFont().getMetrics().getCapHeight() * 2048 / 1000);
    }
}
