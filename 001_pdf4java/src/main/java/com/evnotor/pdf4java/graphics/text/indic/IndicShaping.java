/*
 * Shapes Indic text against a font's GSUB in a fixed pipeline. shape finds the script from the
 * first code point in the 0x900–0xD7F range and picks the GSUB script tag. createBuffer turns the
 * code points into glyphs, each tagged with a category, a position and a syllable byte. Categories
 * and matra sides are read once in the static initialiser into CATEGORIES and SIDES, which
 * createBuffer and position consult afterwards. Syllables parses the category sequence, and after
 * locl/ccmp IndicShaper reorders; then the basic features run with per-feature masks, moveRephs
 * moves the rephs, and the presentation features run last.
 */
package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfGsubTable;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;
import com.evnotor.pdf4java.graphics.text.layout.shaping.Script;
import com.evnotor.pdf4java.graphics.text.layout.shaping.engine.ShapePlan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

import static com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfTable.tag;

/// Shapes text of the Indic scripts with a font's GSUB: the characters are categorised and
/// split into syllables, IndicShaper reorders them, then the features are applied in the
/// order the OpenType Indic specification gives, and the reph is moved to its place.
public final class IndicShaping
{
    /**
     * Category codes stored on each GlyphInfo and matched by Syllables; the static initialiser
     * assigns them by name from the resource table, and any code point or name not found falls
     * back to X.
     */
    private static final int X = 0, C = 1, V = 2, N = 3, H = 4, ZWNJ = 5, ZWJ = 6, M = 7, SM = 8, A = 9, PLACEHOLDER = 10,
        DOTTEDCIRCLE = 11, RS = 12, REPHA = 14, RA = 15, CM = 16, SYMBOL = 17, CS = 18;

    /**
     * Position codes stored on each glyph: position() gives BASE_C, PRE_M, SMVD or END, or a digit
     * from MATRA_POSITIONS. moveRephs takes a syllable-start glyph with RA_TO_BECOME_REPH as a
     * reph and compares the positions after it to a limit.
     */
    private static final int BASE_C = 4, PRE_M = 2, SMVD = 13, END = 14, RA_TO_BECOME_REPH = 1;

    /**
     * Indexed by the script index s = ordinal - 1, in step with OLD_TAGS and MATRA_POSITIONS;
     * shape uses the old tag only when the font's GSUB lacks the new one.
     */
    private static final String[] NEW_TAGS = { "dev2", "bng2", "gur2", "gjr2", "ory2", "tml2", "tel2", "knd2", "mlm2" };

    private static final String[] OLD_TAGS = { "deva", "beng", "guru", "gujr", "orya", "taml", "telu", "knda", "mlym" };

    /// The basic features in the order they apply; the masked ones apply to the glyphs the
    /// initial reordering marked, the others to all.
    private static final String[] BASIC = { "nukt", "akhn", "rphf", "rkrf", "pref", "blwf", "abvf", "half", "pstf", "vatu", "cjct" };

    /**
     * Tested with String.contains, so a feature counts as masked when its tag occurs anywhere in
     * this string.
     */
    private static final String MASKED = "rphf pref blwf abvf half pstf";

    private static final String[] BEFORE = { "locl", "ccmp" };

    private static final String[] AFTER = { "pres", "abvs", "blws", "psts", "haln", "calt", "clig", "liga" };

    /// Positions of the right, top and bottom matras by script (hex digits).
    private static final String[] MATRA_POSITIONS = { "999", "C99", "CCC", "C9C", "C59", "C9C", "777", "777", "C9C" };

    /// Category by code point, and the positional category of the matras.
    private static final HashMap<Integer, Integer> CATEGORIES = new HashMap<>();

    private static final HashMap<Integer, String> SIDES = new HashMap<>();

    static
    {
        // Row i of names gets categories[i], so both arrays must keep the same length and order.
        String[][] names = {
            { "Bindu", "Visarga", "Syllable_Modifier", "Gemination_Mark" }, { "Cantillation_Mark" }, { "Consonant", "Consonant_Dead" },
            { "Consonant_Medial" }, { "Consonant_Placeholder", "Number" }, { "Consonant_Preceding_Repha" }, { "Consonant_With_Stacker" },
            { "Joiner" }, { "Non_Joiner" }, { "Nukta" }, { "Virama" }, { "Pure_Killer", "Vowel_Dependent" }, { "Vowel_Independent" },
            { "Avagraha" } };
        int[] categories = { SM, A, C, CM, PLACEHOLDER, REPHA, CS, ZWJ, ZWNJ, N, H, M, V, SYMBOL };
        HashMap<String, Integer> byName = new HashMap<>();
        for (int i = 0; i < names.length; i++)
        {
            for (String name : names[i])
            {
                byName.put(name, categories[i]);
            }
        }
        // Each line is read as range, category name and side, separated by single spaces; e.g. a
        // range 0915..0917 with category Consonant gives 0x915, 0x916 and 0x917 the category C and
        // the side in the third field.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            IndicShaping.class.getResourceAsStream("IndicCategories.txt"), StandardCharsets.US_ASCII)))
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                String[] f = line.split(" ");
                if (line.startsWith("#") || f.length < 3)
                {
                    continue;
                }
                // A range without '..' splits into one element, so range[0] is both its first and
                // last code point.
                String[] range = f[0].split("\\.\\.");
                for (int c = Integer.parseInt(range[0], 16); c <= Integer.parseInt(range[range.length - 1], 16); c++)
                {
                    CATEGORIES.put(c, byName.getOrDefault(f[1], X));
                    SIDES.put(c, f[2]);
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // Set after the table is read, so these entries override whatever the table gave the
        // dotted circle and each Ra.
        CATEGORIES.put(0x25CC, DOTTEDCIRCLE);
        for (int s = 0; s < 9; s++)
        {
            // the Ra of each script (it forms the reph)
            CATEGORIES.put(0x930 + 0x80 * s, RA);
        }
    }

    private IndicShaping()
    {
    }

    /// Returns the script of the first Indic character of the text, INVALID for none.
    public static Script scriptOf(int[] codePoints)
    {
        for (int c : codePoints)
        {
            if (c >= 0x900 && c < 0xD80)
            {
                // Each 0x80 block from 0x900 maps to one script value, offset by one; e.g. 0x995
                // gives 0x95 / 0x80 + 1 = 2.
                return Script.values()[(c - 0x900) / 0x80 + 1];
            }
        }
        return Script.INVALID;
    }

    /// Shapes the text with the font; returns null when the text has no Indic character or
    /// the font has no GSUB lookups for its script.
    public static GlyphBuffer shape(OtfFont font, int[] codePoints)
    {
        Script script = scriptOf(codePoints);
        OtfGsubTable gsub = font.getGsubTable();
        if (script == Script.INVALID || gsub == null)
        {
            return null;
        }
        int s = script.ordinal() - 1;
        // The new-style tag is preferred; oldSpec records whether the font only knows the old one,
        // and it is passed on to IndicPlan.
        boolean oldSpec = !gsub.hasScript(tag(NEW_TAGS[s]));
        int scriptTag = tag(oldSpec ? OLD_TAGS[s] : NEW_TAGS[s]);
        if (!gsub.hasScript(scriptTag))
        {
            return null;
        }
        GlyphBuffer buffer = createBuffer(font, codePoints, s);
        buffer.getProperties().setScript(script);
        int[] masks = new int[BASIC.length];
        for (int k = 0; k < BASIC.length; k++)
        {
            // Feature k gets bit 1 << k only when the font has lookups for it, so a zero mask
            // marks a feature with nothing to apply; e.g. if only nukt and half have lookups,
            // masks is {1, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0}.
            masks[k] = gsub.getFeatureLookups(scriptTag, tag(BASIC[k])).length > 0 ? 1 << k : 0;
        }
        IndicPlan plan = new IndicPlan(ScriptInfo.scripts[script.ordinal()], oldSpec, false, masks, lookups(gsub, scriptTag, "rphf"),
            lookups(gsub, scriptTag, "pref"), lookups(gsub, scriptTag, "blwf"), lookups(gsub, scriptTag, "pstf"), lookups(gsub, scriptTag, "vatu"));
        // The order matters. locl and ccmp run on the unreordered glyphs, and the basic features
        // run after IndicShaper has reordered. moveRephs needs the reph that rphf forms, and the
        // presentation features see the final order.
        applyFeatures(gsub, scriptTag, BEFORE, buffer, null);
        new IndicShaper().reorder(new ShapePlan(plan), font, buffer);
        applyFeatures(gsub, scriptTag, BASIC, buffer, masks);
        moveRephs(buffer, plan);
        applyFeatures(gsub, scriptTag, AFTER, buffer, null);
        return buffer;
    }

    private static FeatureLookup lookups(OtfGsubTable gsub, int scriptTag, String feature)
    {
        return new FeatureLookup(gsub.getFeatureLookups(scriptTag, tag(feature)));
    }

    /// Applies the features in order; a masked feature applies to the glyphs with its mask.
    private static void applyFeatures(OtfGsubTable gsub, int scriptTag, String[] features, GlyphBuffer buffer, int[] masks)
    {
        for (int k = 0; k < features.length; k++)
        {
            // masks is indexed by the feature's index in features, so a non-null masks must
            // parallel the array passed, as it does for BASIC; features not in MASKED are applied
            // with mask 0.
            int mask = masks != null && MASKED.contains(features[k]) ? masks[k] : 0;
            // A masked feature whose mask is 0 has no lookups in the font, so nothing is applied
            // for it.
            if (masks != null && MASKED.contains(features[k]) && mask == 0)
            {
                continue;
            }
            for (int lookup : gsub.getFeatureLookups(scriptTag, tag(features[k])))
            {
                gsub.applyLookup(lookup, buffer, mask);
            }
        }
    }

    /// Maps the text to glyphs with their categories, positions and syllables; two-part
    /// matras are split in their canonical parts first.
    private static GlyphBuffer createBuffer(OtfFont font, int[] codePoints, int script)
    {
        ArrayList<GlyphInfo> infos = new ArrayList<>();
        for (int i = 0; i < codePoints.length; i++)
        {
            int[] parts = { codePoints[i] };
            // Matras whose side contains '_And_' are decomposed by NFD, and each part is
            // categorised and positioned on its own.
            if (SIDES.getOrDefault(codePoints[i], "").contains("_And_"))
            {
                parts = Normalizer.normalize(new String(codePoints, i, 1), Normalizer.Form.NFD).codePoints().toArray();
            }
            for (int p = 0; p < parts.length; p++)
            {
                int c = parts[p];
                int category = CATEGORIES.getOrDefault(c, X);
                GlyphInfo info = new GlyphInfo(font.convertCodePointToGlyphIndex(c, null), category);
                // Every part keeps the index of its source code point as cluster, but only the
                // first part carries the source character, so each code point is recorded once.
                info.setCluster(i);
                info.setChars(p == 0 ? new int[] { codePoints[i] } : new int[0]);
                info.setPosition((byte) position(c, category, script));
                infos.add(info);
            }
        }
        int[] categories = new int[infos.size()];
        for (int i = 0; i < categories.length; i++)
        {
            categories[i] = infos.get(i).getCategory();
        }
        Syllables syllables = new Syllables(categories);
        // serial cycles 1 to 15 in the high four bits and the syllable type 0 to 5 sits in the low
        // bits. Consecutive syllables always differ in serial, so nextSyllable can find the
        // borders by comparing bytes. E.g. serial 3 with type 0 gives 0x30, and serial 15 wraps
        // back to 1.
        for (int start = 0, serial = 1; start < categories.length; serial = serial % 15 + 1)
        {
            int[] found = syllables.next(start);
            for (int i = start; i < found[0]; i++)
            {
                infos.get(i).setSyllable((byte) ((serial << 4) | found[1]));
            }
            // next always returns an end beyond start, so this loop ends.
            start = found[0];
        }
        return new GlyphBuffer(infos.toArray(new GlyphInfo[0]), categories.length);
    }

    private static int position(int c, int category, int script)
    {
        switch (category)
        {
            case C: case V: case PLACEHOLDER: case DOTTEDCIRCLE: case RA: case CM: case CS:
                return BASE_C;
            case SM: case A:
                return SMVD;
            case M:
                String side = SIDES.getOrDefault(c, "Right");
                if (side.equals("Left"))
                {
                    return PRE_M;
                }
                // A side containing Right picks digit 0, one starting with Top digit 1, and any
                // other digit 2; e.g. a top matra with the entry "C99" gives 9. A matra absent
                // from SIDES counts as Right.
                int k = side.contains("Right") ? 0 : side.startsWith("Top") ? 1 : 2;
                return Character.digit(MATRA_POSITIONS[script].charAt(k), 16);
            default:
                return END;
        }
    }

    /// Moves each reph formed at the start of a syllable after the base and the glyphs that
    /// come before the script's reph position.
    private static void moveRephs(GlyphBuffer buffer, IndicPlan plan)
    {
        int limit;
        // The limit is the highest position the reph moves past; AFTER_SUB, BEFORE_POST and any
        // other value use 9.
        switch (plan.getScriptInfo().getRephPosition())
        {
            case AFTER_MAIN:
                limit = 5;
                break;
            case BEFORE_SUB:
                limit = 6;
                break;
            case AFTER_POST:
                limit = 12;
                break;
            default:
                limit = 9;
        }
        GlyphInfo[] infos = buffer.getInfos();
        for (int start = 0; start < buffer.getLength(); start = buffer.nextSyllable(start))
        {
            int end = buffer.nextSyllable(start);
            GlyphInfo reph = infos[start];
            // Because && binds tighter than ||, a start glyph is a reph when it has position
            // RA_TO_BECOME_REPH and either carries two or more characters, as a ligature does, or
            // has the REPHA category.
            if (reph.getPosition() != RA_TO_BECOME_REPH || reph.getChars().length < 2 && reph.getCategory() != REPHA)
            {
                continue;
            }
            int to = start;
            // The scan stops at the first glyph past the limit, even if later glyphs are below it.
            // E.g. with limit 5 and positions 1, 4, 4, 14, the two base glyphs shift left and the
            // reph lands at index 2.
            for (int i = start + 1; i < end && infos[i].getPosition() <= limit; i++)
            {
                to = i;
            }
            System.arraycopy(infos, start + 1, infos, start, to - start);
            infos[to] = reph;
            // The moved reph and the glyphs it passed end up in one cluster. Each moved glyph
            // keeps its syllable byte, so the loop's nextSyllable still finds the same end.
            buffer.mergeClusters(start, to + 1);
        }
    }

    /// Splits categorised text into syllables: consonant (0), vowel (1), standalone (2),
    /// symbol (3), broken (4) and non-Indic (5) clusters.
    private static final class Syllables
    {
        private final int[] cats;

        Syllables(int[] cats)
        {
            this.cats = cats;
        }

        /// Returns the end and the type of the syllable that starts at i.
        int[] next(int i)
        {
            // The patterns are tried in this order, so a run matching a consonant syllable is
            // never classed as vowel or broken. Every branch returns an end beyond i, and the last
            // one takes a single glyph.
            int end;
            if ((end = consonantSyllable(i)) > i)
            {
                return new int[] { end, 0 };
            }
            if ((end = vowelSyllable(i)) > i)
            {
                return new int[] { end, 1 };
            }
            if ((end = standaloneCluster(i)) > i)
            {
                return new int[] { end, 2 };
            }
            if (is(i, SYMBOL))
            {
                return new int[] { tail(nukta(i + 1)), 3 };
            }
            if ((end = complexTail(nukta(reph(i)))) > i)
            {
                return new int[] { end, 4 };
            }
            return new int[] { i + 1, 5 };
        }

        private boolean is(int i, int category)
        {
            // Positions past the end fail every test, which lets the patterns look ahead without
            // bounds checks.
            return i < cats.length && cats[i] == category;
        }

        private boolean isJoiner(int i)
        {
            return is(i, ZWJ) || is(i, ZWNJ);
        }

        /// Ra + halant or a repha, if at i.
        private int reph(int i)
        {
            // Returns i unchanged when there is no reph, so callers can chain it.
            return is(i, REPHA) ? i + 1 : is(i, RA) && is(i + 1, H) ? i + 2 : i;
        }

        /// (ZWNJ? RS)? (N N?)?
        private int nukta(int i)
        {
            i = is(i, ZWNJ) && is(i + 1, RS) ? i + 2 : is(i, RS) ? i + 1 : i;
            for (int k = 0; k < 2 && is(i, N); k++)
            {
                i++;
            }
            return i;
        }

        /// A consonant, an optional ZWJ and nuktas; -1 when none is at i.
        private int consonant(int i)
        {
            if (!is(i, C) && !is(i, RA))
            {
                return -1;
            }
            return nukta(is(i + 1, ZWJ) ? i + 2 : i + 1);
        }

        /// A joiner, a halant, then ZWJ and nukta; -1 when no halant.
        private int halantGroup(int i)
        {
            i = isJoiner(i) ? i + 1 : i;
            if (!is(i, H))
            {
                return -1;
            }
            // After the halant, a ZWJ may follow, and a nukta only right after that ZWJ.
            return is(i + 1, ZWJ) ? (is(i + 2, N) ? i + 3 : i + 2) : i + 1;
        }

        private int matraGroup(int i)
        {
            while (isJoiner(i))
            {
                i++;
            }
            if (!is(i, M))
            {
                return -1;
            }
            // A matra takes one optional nukta and then one optional halant.
            i = is(i + 1, N) ? i + 2 : i + 1;
            return is(i, H) ? i + 1 : i;
        }

        /// (joiner? SM SM? ZWNJ?)? A*
        private int tail(int i)
        {
            // The joiner is consumed only together with a following SM; otherwise i stays put and
            // only the A run is taken.
            int t = isJoiner(i) ? i + 1 : i;
            if (is(t, SM))
            {
                t = is(t + 1, SM) ? t + 2 : t + 1;
                i = is(t, ZWNJ) ? t + 1 : t;
            }
            while (is(i, A))
            {
                i++;
            }
            return i;
        }

        private int complexTail(int i)
        {
            // Takes halant and consonant pairs as long as both match. E.g. for C H C M, starting
            // after the first C at 1, halantGroup(1) is 2 and consonant(2) is 3, so i becomes 3.
            for (int h, c; (h = halantGroup(i)) >= 0 && (c = consonant(h)) >= 0; )
            {
                i = c;
            }
            i = is(i, CM) ? i + 1 : i;
            // A final halant group or H + ZWNJ ends the syllable, taking the longer match; only
            // without one do matra groups follow. In the example nothing matches at 3, so the M at
            // 3 gives 4 and tail(4) returns 4.
            int end = Math.max(halantGroup(i), is(i, H) && is(i + 1, ZWNJ) ? i + 2 : -1);
            if (end >= 0)
            {
                i = end;
            }
            else
            {
                for (int m; (m = matraGroup(i)) >= 0; )
                {
                    i = m;
                }
            }
            return tail(i);
        }

        private int consonantSyllable(int i)
        {
            // A leading repha or CS is skipped; a Ra followed by halant is taken as a consonant
            // and halant group here.
            int c = consonant(is(i, REPHA) || is(i, CS) ? i + 1 : i);
            return c < 0 ? -1 : complexTail(c);
        }

        private int vowelSyllable(int i)
        {
            int v = reph(i);
            if (!is(v, V))
            {
                return -1;
            }
            v = nukta(v + 1);
            // A ZWJ right after the vowel and its nuktas ends the syllable there.
            return is(v, ZWJ) ? v + 1 : complexTail(v);
        }

        private int standaloneCluster(int i)
        {
            // Starts at a placeholder, optionally after a repha or CS, or else at a dotted circle,
            // optionally after a reph.
            int p = (is(i, REPHA) || is(i, CS)) && is(i + 1, PLACEHOLDER) ? i + 1 : is(i, PLACEHOLDER) ? i : -1;
            if (p < 0)
            {
                p = reph(i);
                if (!is(p, DOTTEDCIRCLE))
                {
                    return -1;
                }
            }
            return complexTail(nukta(p + 1));
        }
    }
}
