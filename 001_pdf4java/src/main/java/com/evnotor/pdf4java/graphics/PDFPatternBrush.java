package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.graphics.colors.PDFPatternColor;

/// A brush that fills with a pattern (tiling pattern or shading).
public class PDFPatternBrush extends PDFBrush
{
    public PDFPatternBrush(PDFPatternColor color)
    {
        super(color);
    }
}
