package com.evnotor.pdf4java.graphics.fonts.truetype;

/// The OpenType features applied when a TrueType font maps text to glyphs.
public class PDFTrueTypeFontFeatures
{
    /// The tag of the GSUB table, which all these features read.
    private static final int GSUB_TAG = 0x47535542;

    private boolean enableVerticalGlyphs;

    private boolean enableSmallCapsForUppercase;

    private boolean enableSmallCapsForLowercase;

    private boolean enableOldStyleFigures;

    private boolean enableStandardLigatures;

    public PDFTrueTypeFontFeatures()
    {
    }

    /// Returns the tags of the font tables the enabled features need besides the required ones.
    public int[] getTableTags()
    {
        if (enableVerticalGlyphs || enableSmallCapsForUppercase || enableSmallCapsForLowercase || enableOldStyleFigures || enableStandardLigatures)
        {
            return new int[] { GSUB_TAG };
        }
        return new int[0];
    }

    /// Vertical alternates (vert).
    public boolean getEnableVerticalGlyphs()
    {
        return enableVerticalGlyphs;
    }

    public void setEnableVerticalGlyphs(boolean value)
    {
        enableVerticalGlyphs = value;
    }

    /// Small capitals from capitals (c2sc).
    public boolean getEnableSmallCapsForUppercase()
    {
        return enableSmallCapsForUppercase;
    }

    public void setEnableSmallCapsForUppercase(boolean value)
    {
        enableSmallCapsForUppercase = value;
    }

    /// Small capitals (smcp).
    public boolean getEnableSmallCapsForLowercase()
    {
        return enableSmallCapsForLowercase;
    }

    public void setEnableSmallCapsForLowercase(boolean value)
    {
        enableSmallCapsForLowercase = value;
    }

    /// Old-style figures (onum).
    public boolean getEnableOldStyleFigures()
    {
        return enableOldStyleFigures;
    }

    public void setEnableOldStyleFigures(boolean value)
    {
        enableOldStyleFigures = value;
    }

    /// Standard ligatures (liga).
    public boolean getEnableStandardLigatures()
    {
        return enableStandardLigatures;
    }

    public void setEnableStandardLigatures(boolean value)
    {
        enableStandardLigatures = value;
    }
}
