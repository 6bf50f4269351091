/*
 * Holds a Type 3 font's FontMatrix, FontBBox and CharProcs dictionary, all set by the caller after
 * construction. A code is its own glyph index, and its glyph procedure is found through the
 * encoding's glyph names. There are no outlines and no name lookups, so the glyphs are drawn by
 * running their procedures.
 */
package com.evnotor.pdf4java.render.font;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.PDFMatrix;

import java.awt.Shape;

/// A Type 3 font: glyphs are content streams (CharProcs) drawn through the FontMatrix; codes are
/// their own glyph indices.
public class Type3Font extends FontProgram
{
    /**
     * Maps a 1000-unit glyph space to text space until setFontMatrix replaces it.
     */
    private PDFMatrix fontMatrix = new PDFMatrix(0.001, 0, 0, 0.001, 0, 0);
    /**
     * Four zeros until setFontBBox is called.
     */
    private double[] fontBBox = new double[4];
    /**
     * Null until set, and getCharProc returns null while it is.
     */
    private PDFCosDictionary charProcs;

    public Type3Font()
    {
        super(true);
    }

    public PDFMatrix getFontMatrix()
    {
        return fontMatrix;
    }

    public void setFontMatrix(PDFMatrix value)
    {
        fontMatrix = value;
    }

    public double[] getFontBBox()
    {
        return fontBBox;
    }

    public void setFontBBox(double[] value)
    {
        fontBBox = value;
    }

    public void setCharProcs(PDFCosDictionary value)
    {
        charProcs = value;
    }

    /// The glyph procedure of the code (named by the encoding), decoded; null when there is none.
    public PDFStream getCharProc(int code)
    {
        // A negative code, a code past the glyph names, or missing names gives null. Code 65 whose
        // name is "A" looks up the /A procedure.
        String name = getGlyphNames() != null && code >= 0 && code < getGlyphNames().length ? getGlyphNames()[code] : null;
        PDFCosStream proc = name != null && charProcs != null ? charProcs.getAsCosStream(new PDFCosName("/" + name), null) : null;
        return proc != null ? proc.getDecodedStream() : null;
    }

    @Override
    public FontType getFontType()
    {
        return FontType.TYPE3;
    }

    @Override
    public String getFontName()
    {
        return "";
    }

    @Override
    public int getGlyphId(int code)
    {
        // Identity: code 200 is glyph 200.
        return code;
    }

    @Override
    public int getGlyphIdByName(String name)
    {
        return 0;
    }

    @Override
    protected Shape getOutline(int gid)
    {
        // Always null, since Type 3 glyphs are content streams rather than outlines.
        return null;
    }
}
