package com.evnotor.pdf4java.graphics.colors;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;

/// The Pattern colour space. It holds the pattern painted with it (when known) and, for
/// uncoloured patterns, the array [/Pattern base] that names the base colour space.
public class PDFPatternColorSpace extends PDFColorSpace
{
    private PDFPattern pattern;
    private PDFColorSpace baseColorSpace;

    /// Creates the Pattern colour space for a pattern (null when not known).
    public PDFPatternColorSpace(PDFPattern pattern)
    {
        super("/Pattern", PDFCosNames.Pattern);
        this.pattern = pattern;
    }

    /// Creates the colour space [/Pattern base] of an uncoloured pattern, painted in a colour
    /// of the base colour space.
    public PDFPatternColorSpace(PDFPattern pattern, PDFColorSpace baseColorSpace)
    {
        this(pattern);
        PDFCosArray array = new PDFCosArray();
        array.add(PDFCosNames.Pattern);
        array.add(baseColorSpace.getCosColorSpace());
        cosColorSpace = array;
        this.baseColorSpace = baseColorSpace;
    }

    /// Creates the Pattern colour space from its COS array (null for the plain /Pattern name).
    public PDFPatternColorSpace(PDFCosArray cosPatternColorSpace)
    {
        super("/Pattern", cosPatternColorSpace != null ? cosPatternColorSpace : PDFCosNames.Pattern);
        if (cosPatternColorSpace != null && cosPatternColorSpace.length() > 1)
            baseColorSpace = createFromCosColorSpace(cosPatternColorSpace.get(1), 1);
    }

    /// Gets the pattern painted with this colour space, or null.
    public PDFPattern getPattern()
    {
        return pattern;
    }

    /// Gets the [/Pattern base] array of an uncoloured pattern space, or null.
    public PDFCosArray getCosPatternColorSpace()
    {
        return cosColorSpace instanceof PDFCosArray ? (PDFCosArray)cosColorSpace : null;
    }

    @Override
    public PDFColorSpaceType getType()
    {
        return PDFColorSpaceType.PATTERN;
    }

    /// 0 for coloured patterns, else the base colour space's count.
    @Override
    public int getColorComponentCount()
    {
        return baseColorSpace != null ? baseColorSpace.getColorComponentCount() : 0;
    }

    @Override
    public PDFColor createColor(double[] components)
    {
        return new PDFPatternColor(this, components);
    }

    @Override
    public void convertToRgb(double[] components, int offset, byte[] rgb, int rgbOffset)
    {
        // A coloured pattern has no single colour: it converts as black.
        if (baseColorSpace != null)
            baseColorSpace.convertToRgb(components, offset, rgb, rgbOffset);
        else
            rgb[rgbOffset] = rgb[rgbOffset + 1] = rgb[rgbOffset + 2] = 0;
    }
}
