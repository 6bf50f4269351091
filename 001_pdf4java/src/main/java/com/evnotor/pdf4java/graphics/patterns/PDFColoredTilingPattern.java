package com.evnotor.pdf4java.graphics.patterns;

/// A coloured tiling pattern (PaintType 1): the cell paints its own colours.
public class PDFColoredTilingPattern extends PDFTilingPattern
{
    public PDFColoredTilingPattern(double width, double height)
    {
        super(width, height, 1);
    }
}
