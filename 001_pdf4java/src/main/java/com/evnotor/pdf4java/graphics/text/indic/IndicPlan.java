package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;

/// The shaper data of an Indic script in a font: the script settings, the masks of the
/// features and the lookups the reordering tests.
class IndicPlan
{
    private final ScriptInfo scriptInfo;

    private final boolean oldSpec;

    private final boolean uniscribeBugCompatible;

    private final int[] maskArray;

    private final FeatureLookup rphfLookup;

    private final FeatureLookup prefLookup;

    private final FeatureLookup blwfLookup;

    private final FeatureLookup pstfLookup;

    private final FeatureLookup vatuLookup;

    IndicPlan(ScriptInfo scriptInfo, boolean oldSpec, boolean uniscribeBugCompatible, int[] maskArray, FeatureLookup rphfLookup, FeatureLookup prefLookup, FeatureLookup blwfLookup, FeatureLookup pstfLookup, FeatureLookup vatuLookup)
    {
        this.scriptInfo = scriptInfo;
        this.oldSpec = oldSpec;
        this.uniscribeBugCompatible = uniscribeBugCompatible;
        this.maskArray = maskArray;
        this.rphfLookup = rphfLookup;
        this.prefLookup = prefLookup;
        this.blwfLookup = blwfLookup;
        this.pstfLookup = pstfLookup;
        this.vatuLookup = vatuLookup;
    }

    ScriptInfo getScriptInfo()
    {
        return scriptInfo;
    }

    /// Indicates if the font uses the old Indic specification (script tags such as 'deva'
    /// rather than 'dev2').
    boolean isOldSpec()
    {
        return oldSpec;
    }

    boolean isUniscribeBugCompatible()
    {
        return uniscribeBugCompatible;
    }

    /// Returns the masks of the features in the Indic feature order (2 rphf, 4 pref, 5 blwf,
    /// 6 abvf, 7 half, 8 pstf).
    int[] getMaskArray()
    {
        return maskArray;
    }

    /// Returns the glyph of the script's virama in the font, -1 for none.
    int getViramaGlyph(OtfFont font)
    {
        return font.convertCodePointToGlyphIndex(scriptInfo.getVirama(), null);
    }

    FeatureLookup getRphfLookup()
    {
        return rphfLookup;
    }

    FeatureLookup getPrefLookup()
    {
        return prefLookup;
    }

    FeatureLookup getBlwfLookup()
    {
        return blwfLookup;
    }

    FeatureLookup getPstfLookup()
    {
        return pstfLookup;
    }

    FeatureLookup getVatuLookup()
    {
        return vatuLookup;
    }
}
