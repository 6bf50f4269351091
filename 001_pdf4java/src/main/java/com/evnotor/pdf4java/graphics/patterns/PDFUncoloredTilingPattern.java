package com.evnotor.pdf4java.graphics.patterns;

/// An uncoloured tiling pattern (PaintType 2): the cell is a stencil painted with the colour
/// given with the pattern (PDFPatternColorSpace with a base colour space).
public class PDFUncoloredTilingPattern extends PDFTilingPattern
{
    public PDFUncoloredTilingPattern(double width, double height)
    {
        super(width, height, 2);
    }
}
