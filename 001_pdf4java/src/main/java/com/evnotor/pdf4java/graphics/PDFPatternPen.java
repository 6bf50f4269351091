package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;

/// A pen that strokes with a pattern (tiling pattern or shading).
public class PDFPatternPen extends PDFPen
{
    public PDFPatternPen(PDFPatternColor color, double width)
    {
        super(color, width);
    }
}
