package com.evnotor.pdf4java.graphics.text.layout.shaping.engine.complex;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfGsubTable;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.tag;

/// Joins Arabic letters with the font's GSUB: each letter takes its isolated, final, medial
/// or initial form (isol, fina, medi, init), then the required ligatures (rlig) apply. The
/// text comes in display order, so each run of Arabic letters is shaped in reverse.
public final class ArabicShaping
{
    private static final int ISOL = 1, FINA = 2, MEDI = 4, INIT = 8;

    private static final String[] FEATURES = { "ccmp", "isol", "fina", "medi", "init", "rlig", "calt", "liga" };

    private static final int[] MASKS = { 0, ISOL, FINA, MEDI, INIT, 0, 0, 0 };

    /// Holds the joining forms, built when a font with Arabic lookups first meets text rather
    /// than when any font maps text (the names of the forms take long to read).
    private static final class Joining
    {
        /// The forms each letter has (bits INIT | MEDI | FINA), from the names of the Unicode
        /// presentation forms: a letter with an initial form joins on both sides, one with only
        /// a final form on its right side.
        static final HashMap<Integer, Integer> FORMS = new HashMap<>();

        static
        {
            for (int c = 0xFB50; c <= 0xFEFC; c++)
            {
                String name = Character.getName(c);
                String base = Normalizer.normalize(new String(Character.toChars(c)), Normalizer.Form.NFKC);
                if (name == null || base.codePointCount(0, base.length()) != 1 || !name.endsWith(" FORM"))
                {
                    continue;
                }
                int form = name.endsWith("INITIAL FORM") ? INIT : name.endsWith("MEDIAL FORM") ? MEDI : name.endsWith("FINAL FORM") ? FINA : 0;
                FORMS.merge(base.codePointAt(0), form, (a, b) -> a | b);
            }
            FORMS.put(0x0640, INIT | MEDI | FINA);
            FORMS.put(0x200D, INIT | MEDI | FINA);
        }
    }

    private ArabicShaping()
    {
    }

    /// Shapes the Arabic runs of a text in display order; returns null when the text has no
    /// Arabic letter or the font no GSUB lookups for Arabic.
    public static GlyphBuffer shape(OtfFont font, int[] codePoints)
    {
        OtfGsubTable gsub = font.getGsubTable();
        int arab = 0x61726162;
        // text without an Arabic letter is mapped plainly, before any glyph is looked up here
        if (gsub == null || !gsub.hasScript(arab) || !hasLetter(codePoints, 0, codePoints.length))
        {
            return null;
        }
        ArrayList<GlyphInfo> result = new ArrayList<>();
        for (int i = 0; i < codePoints.length; )
        {
            int end = i;
            while (end < codePoints.length && inRun(codePoints[end]))
            {
                end++;
            }
            if (end == i || !hasLetter(codePoints, i, end))
            {
                result.add(info(font, codePoints, i));
                i++;
                continue;
            }
            // the run back in logical order, its joining forms, the features
            GlyphInfo[] run = new GlyphInfo[end - i];
            for (int k = 0; k < run.length; k++)
            {
                run[k] = info(font, codePoints, end - 1 - k);
            }
            setForms(run);
            GlyphBuffer buffer = new GlyphBuffer(run, run.length);
            for (int f = 0; f < FEATURES.length; f++)
            {
                for (int lookup : gsub.getFeatureLookups(arab, tag(FEATURES[f])))
                {
                    gsub.applyLookup(lookup, buffer, MASKS[f]);
                }
            }
            for (int k = buffer.getLength() - 1; k >= 0; k--)
            {
                result.add(buffer.getInfos()[k]);
            }
            i = end;
        }
        return new GlyphBuffer(result.toArray(new GlyphInfo[0]), result.size());
    }

    private static GlyphInfo info(OtfFont font, int[] codePoints, int i)
    {
        GlyphInfo info = new GlyphInfo(font.convertCodePointToGlyphIndex(codePoints[i], null), 0);
        info.setCluster(i);
        info.setChars(new int[] { codePoints[i] });
        return info;
    }

    /// Arabic letters and the marks and joiners between them.
    private static boolean inRun(int c)
    {
        return Joining.FORMS.containsKey(c) || isTransparent(c) && c != 0x200C;
    }

    private static boolean hasLetter(int[] codePoints, int start, int end)
    {
        for (int k = start; k < end; k++)
        {
            if (Joining.FORMS.containsKey(codePoints[k]) && codePoints[k] != 0x200D)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isTransparent(int c)
    {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.FORMAT;
    }

    /// Gives each letter of a run in logical order the mask of its form: it joins the letter
    /// before when that one joins on its left side, and the letter after when it joins on its
    /// own left side and the next one joins on its right; marks are passed over.
    private static void setForms(GlyphInfo[] run)
    {
        int previous = -1;
        for (int k = 0; k < run.length; k++)
        {
            int c = run[k].getChars()[0];
            if (isTransparent(c) && c != 0x200D)
            {
                continue;
            }
            int next = k + 1;
            while (next < run.length && isTransparent(run[next].getChars()[0]) && run[next].getChars()[0] != 0x200D)
            {
                next++;
            }
            int forms = Joining.FORMS.getOrDefault(c, 0);
            boolean joinsBefore = previous >= 0 && (Joining.FORMS.getOrDefault(run[previous].getChars()[0], 0) & INIT) != 0 && (forms & FINA) != 0;
            boolean joinsAfter = next < run.length && (forms & INIT) != 0 && (Joining.FORMS.getOrDefault(run[next].getChars()[0], 0) & FINA) != 0;
            run[k].setMask(joinsBefore && joinsAfter && (forms & MEDI) != 0 ? MEDI : joinsBefore ? FINA : joinsAfter ? INIT : ISOL);
            previous = k;
        }
    }
}
