package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.io.Stream;

/// Finds the font files installed on the system.
public class SystemFontLocator
{
    /// The tables loaded to draw text with a TrueType font: cmap, head, hhea, hmtx, maxp, name,
    /// OS/2, post, glyf, loca, cvt, fpgm, prep, kern.
    public static int[] RequiredTableTags =
    {
        0x636D6170, 0x68656164, 0x68686561, 0x686D7478, 0x6D617870, 0x6E616D65, 0x4F532F32,
        0x706F7374, 0x676C7966, 0x6C6F6361, 0x63767420, 0x6670676D, 0x70726570, 0x6B65726E
    };

    private SystemFontLocator()
    {
    }

    /// Returns the data of the installed font of the family and style (0 regular, 1 bold,
    /// 2 italic, 3 bold italic), or null.
    public static Stream getMatchedFontData(String family, int style)
    {
        throw new UnsupportedOperationException("gap: fonts");
    }
}
