package com.evnotor.pdf4java.graphics.colors;

/// A colour of the Pattern colour space: the pattern it paints with, plus the tint components
/// of an uncoloured pattern.
public class PDFPatternColor extends PDFColor
{
    /// Creates a colour that paints with the pattern of the colour space.
    public PDFPatternColor(PDFPatternColorSpace colorSpace)
    {
        this(colorSpace, new double[0]);
    }

    /// Creates a colour that paints an uncoloured pattern with the components of the base
    /// colour space.
    public PDFPatternColor(PDFPatternColorSpace colorSpace, double[] components)
    {
        super(colorSpace, components);
    }
}
