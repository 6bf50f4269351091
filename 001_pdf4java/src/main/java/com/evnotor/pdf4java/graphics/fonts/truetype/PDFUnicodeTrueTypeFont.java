package com.evnotor.pdf4java.graphics.fonts.truetype;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.OtfFontCosDelegate;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.PDFCmap;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;

/// A TrueType font written as a composite (Type0, Identity-H) font, so it shows any character
/// the font has, not only those of one single-byte encoding.
public class PDFUnicodeTrueTypeFont extends PDFTrueTypeFont
{
    /// Loads the first font of the file as a composite font, subset on save.
    public PDFUnicodeTrueTypeFont(String fontPath, double size, boolean embedded)
    {
        super(fontPath, 0, size, embedded, true, null);
    }

    /// Reads a Type0 font dictionary of a loaded document, with the program its descendant embeds.
    public PDFUnicodeTrueTypeFont(PDFCosDictionary cosDictionary)
    {
        super(cosDictionary, true);
        PDFCosStream toUnicode = cosDictionary.getAsCosStream(PDFCosNames.ToUnicode, null);
        if (cosFont.get(PDFCustomCosNames.TrueTypeParser) instanceof OtfFontCosDelegate)
        {
            // another font object of the dictionary read it first: glyphs used by either are kept
            otfFont = (OtfFont) ((OtfFontCosDelegate) cosFont.get(PDFCustomCosNames.TrueTypeParser)).getFont();
        }
        else if (otfFont != null)
        {
            // the program stays as loaded; on save the ToUnicode map is written again, with the
            // glyphs of new text added to those it had
            PDFCmap map = toUnicode != null ? PDFSystemCmap.loadCmapStream(toUnicode) : null;
            for (int glyph = 0; map != null && glyph <= 0xFFFF; glyph++)
            {
                String text = map.getUnicode(glyph);
                if (text != null)
                {
                    otfFont.mapGlyphIndexToCodePoints(glyph, text.codePoints().toArray());
                }
            }
            cosFont.put(PDFCustomCosNames.TrueTypeParser, new OtfFontCosDelegate(otfFont));
        }
    }
}
