package com.evnotor.pdf4java.graphics.fonts;

import java.util.HashMap;

/// Metrics of the 14 standard fonts, indexed by PDFStandardFontFace.getValue(). The numbers
/// (widths by code, ascents, descents, cap and x heights, average widths, bounding boxes) are
/// not in the project yet: the tables have their shape and stay zero until the AFM metrics are
/// read in.
class StandardFontData
{
    /// The BaseFont names, with their leading '/'.
    static final String[] fontNames =
    {
        "/Helvetica", "/Helvetica-Bold", "/Helvetica-Oblique", "/Helvetica-BoldOblique",
        "/Times-Roman", "/Times-Bold", "/Times-Italic", "/Times-BoldItalic",
        "/Courier", "/Courier-Bold", "/Courier-Oblique", "/Courier-BoldOblique",
        "/Symbol", "/ZapfDingbats"
    };

    /// Widths in 1/1000 em by code (WinAnsi for 0-11, the built-in encoding for 12-13).
    static final int[][] charWidths = new int[14][256];

    static final double[] ascents = new double[14];

    static final double[] descents = new double[14];

    static final double[] capHeights = new double[14];

    static final double[] xHeights = new double[14];

    static final double[] averageWidths = new double[14];

    /// Font bounding boxes: llx, lly, urx, ury.
    static final double[][] boundingBoxes = new double[14][4];

    private StandardFontData()
    {
    }

    /// Returns the widths of a font by Unicode character.
    static HashMap<Character, Integer> getGlyphWidths(int fontIndex)
    {
        throw new UnsupportedOperationException("gap: text");
    }
}
