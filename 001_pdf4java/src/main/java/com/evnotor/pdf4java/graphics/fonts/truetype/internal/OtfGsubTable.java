package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;

import java.util.TreeSet;

/// The glyph substitution table ('GSUB') and the single features the fonts apply with it.
/// Lookups of types 1 to 7 are applied straight from the table data.
public class OtfGsubTable extends OtfTable
{
    private static final int VERT = 0x76657274, C2SC = 0x63327363, SMCP = 0x736D6370, ONUM = 0x6F6E756D, LIGA = 0x6C696761;

    /// The kinds of values a context rule matches glyphs against.
    private static final int GLYPHS = 0, CLASSES = 1, COVERAGES = 2;

    private OtfGdefTable gdef;

    void setGdef(OtfGdefTable value)
    {
        gdef = value;
    }

    /// Returns the vertical alternate of a glyph (vert), or the glyph itself.
    public int getVerticalGlyph(int glyph)
    {
        return substituteSingle(VERT, glyph);
    }

    /// Returns the small capital of a capital (c2sc), or the glyph itself.
    public int getSmallCapsGlyphForUppercase(int glyph)
    {
        return substituteSingle(C2SC, glyph);
    }

    /// Returns the small capital of a lower-case letter (smcp), or the glyph itself.
    public int getSmallCapsGlyphForLowercase(int glyph)
    {
        return substituteSingle(SMCP, glyph);
    }

    /// Returns the old-style figure of a digit (onum), or the glyph itself.
    public int getOldStyleFigureGlyph(int glyph)
    {
        return substituteSingle(ONUM, glyph);
    }

    /// Applies the standard ligatures (liga) to a glyph run.
    public int[] applyStandardLigatures(int[] glyphs)
    {
        GlyphBuffer buffer = new GlyphBuffer(glyphs);
        applyStandardLigatures(buffer);
        return buffer.getGlyphs();
    }

    /// Applies the standard ligatures (liga) to a glyph buffer.
    public void applyStandardLigatures(GlyphBuffer buffer)
    {
        for (int lookup : getFeatureLookups(0, LIGA))
        {
            applyLookup(lookup, buffer, 0);
        }
    }

    private int substituteSingle(int feature, int glyph)
    {
        GlyphBuffer buffer = new GlyphBuffer(new int[] { glyph });
        for (int lookup : getFeatureLookups(0, feature))
        {
            applyLookup(lookup, buffer, 0);
        }
        return buffer.getLength() == 1 ? buffer.getInfos()[0].getGlyph() : glyph;
    }

    /// Indicates if the font has lookups for the script.
    public boolean hasScript(int scriptTag)
    {
        return findScript(scriptTag) != 0;
    }

    /// Returns the lookups of a feature in lookup order: those of the script's default language,
    /// or of every feature of that tag (all scripts) when scriptTag is 0.
    public int[] getFeatureLookups(int scriptTag, int featureTag)
    {
        byte[] d = getData();
        int features = u16(d, 6);
        TreeSet<Integer> lookups = new TreeSet<>();
        if (scriptTag == 0)
        {
            for (int i = 0; i < u16(d, features); i++)
            {
                if (s32(d, features + 2 + 6 * i) == featureTag)
                {
                    addLookups(d, features, i, lookups);
                }
            }
        }
        else
        {
            int script = findScript(scriptTag);
            int langSys = script == 0 ? 0 : u16(d, script);
            if (langSys != 0)
            {
                langSys += script;
                int required = u16(d, langSys + 2);
                for (int k = -1; k < u16(d, langSys + 4); k++)
                {
                    int index = k < 0 ? required : u16(d, langSys + 6 + 2 * k);
                    if (index != 0xFFFF && s32(d, features + 2 + 6 * index) == featureTag)
                    {
                        addLookups(d, features, index, lookups);
                    }
                }
            }
        }
        int[] result = new int[lookups.size()];
        int i = 0;
        for (int lookup : lookups)
        {
            result[i++] = lookup;
        }
        return result;
    }

    private static void addLookups(byte[] d, int features, int index, TreeSet<Integer> lookups)
    {
        int feature = features + u16(d, features + 6 + 6 * index);
        for (int k = 0; k < u16(d, feature + 2); k++)
        {
            lookups.add(u16(d, feature + 4 + 2 * k));
        }
    }

    private int findScript(int scriptTag)
    {
        byte[] d = getData();
        int scripts = u16(d, 4);
        for (int i = 0; i < u16(d, scripts); i++)
        {
            if (s32(d, scripts + 2 + 6 * i) == scriptTag)
            {
                return scripts + u16(d, scripts + 6 + 6 * i);
            }
        }
        return 0;
    }

    private int lookupOffset(int index)
    {
        int lookups = u16(getData(), 8);
        return lookups + u16(getData(), lookups + 2 + 2 * index);
    }

    /// Applies a lookup once at each glyph whose mask has a bit of mask (0 = every glyph).
    public void applyLookup(int lookupIndex, GlyphBuffer buffer, int mask)
    {
        int lookup = lookupOffset(lookupIndex);
        for (int i = 0; i < buffer.getLength(); )
        {
            GlyphInfo info = buffer.getInfos()[i];
            int next = -1;
            if ((mask == 0 || (info.getMask() & mask) != 0) && !isIgnored(lookup, info.getGlyph()))
            {
                next = applyAt(lookup, buffer, i, mask);
            }
            i = Math.max(next, i + 1);
        }
    }

    /// Indicates if the lookup would replace exactly the glyphs offset to offset + length.
    public boolean wouldSubstitute(int lookupIndex, int[] glyphs, int offset, int length)
    {
        byte[] d = getData();
        int lookup = lookupOffset(lookupIndex);
        for (int k = 0; k < u16(d, lookup + 4); k++)
        {
            int type = u16(d, lookup);
            int s = lookup + u16(d, lookup + 6 + 2 * k);
            if (type == 7)
            {
                type = u16(d, s + 2);
                s += s32(d, s + 4);
            }
            int coverage = glyphs[offset] < 0 ? -1 : coverageIndex(d, s + u16(d, s + 2), glyphs[offset]);
            if (coverage < 0 || type > 4)
            {
                continue;
            }
            if (type < 4)
            {
                if (length == 1)
                {
                    return true;
                }
                continue;
            }
            int set = s + u16(d, s + 6 + 2 * coverage);
            for (int l = 0; l < u16(d, set); l++)
            {
                int lig = set + u16(d, set + 2 + 2 * l);
                boolean match = u16(d, lig + 2) == length;
                for (int c = 1; match && c < length; c++)
                {
                    match = u16(d, lig + 2 + 2 * c) == glyphs[offset + c];
                }
                if (match)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /// Tries the subtables of a lookup at glyph i; returns the index to go on from, -1 when
    /// none applied.
    private int applyAt(int lookup, GlyphBuffer buffer, int i, int mask)
    {
        byte[] d = getData();
        for (int k = 0; k < u16(d, lookup + 4); k++)
        {
            int type = u16(d, lookup);
            int s = lookup + u16(d, lookup + 6 + 2 * k);
            if (type == 7)
            {
                type = u16(d, s + 2);
                s += s32(d, s + 4);
            }
            int next = applySubtable(type, s, lookup, buffer, i, mask);
            if (next >= 0)
            {
                return next;
            }
        }
        return -1;
    }

    private int applySubtable(int type, int s, int lookup, GlyphBuffer buffer, int i, int mask)
    {
        byte[] d = getData();
        int glyph = buffer.getInfos()[i].getGlyph();
        int format = u16(d, s);
        int coverage = glyph < 0 ? -1 : coverageIndex(d, s + u16(d, s + 2), glyph);
        switch (type)
        {
            case 1:
                if (coverage < 0)
                {
                    return -1;
                }
                buffer.getInfos()[i].setGlyph(format == 1 ? (glyph + s16(d, s + 4)) & 0xFFFF : u16(d, s + 6 + 2 * coverage));
                return i + 1;
            case 2:
            case 3:
                if (coverage < 0)
                {
                    return -1;
                }
                int seq = s + u16(d, s + 6 + 2 * coverage);
                // a multiple substitution takes the whole sequence, an alternate the first one
                int[] glyphs = new int[type == 2 ? u16(d, seq) : Math.min(1, u16(d, seq))];
                for (int g = 0; g < glyphs.length; g++)
                {
                    glyphs[g] = u16(d, seq + 2 + 2 * g);
                }
                buffer.replace(i, glyphs);
                return i + glyphs.length;
            case 4:
                if (coverage < 0)
                {
                    return -1;
                }
                int set = s + u16(d, s + 6 + 2 * coverage);
                for (int l = 0; l < u16(d, set); l++)
                {
                    int lig = set + u16(d, set + 2 + 2 * l);
                    int[] positions = match(buffer, lookup, i, true, u16(d, lig + 2) - 1, GLYPHS, s, 0, lig + 4, mask);
                    if (positions != null)
                    {
                        buffer.ligate(positions, u16(d, lig));
                        return i + 1;
                    }
                }
                return -1;
            case 5:
                return applyContext(s, lookup, buffer, i, coverage, false, mask);
            case 6:
                return applyContext(s, lookup, buffer, i, coverage, true, mask);
            default:
                return -1;
        }
    }

    /// Applies a context (chained when chained is true) substitution subtable at glyph i.
    private int applyContext(int s, int lookup, GlyphBuffer buffer, int i, int coverage, boolean chained, int mask)
    {
        byte[] d = getData();
        int format = u16(d, s);
        int glyph = buffer.getInfos()[i].getGlyph();
        if (format == 3)
        {
            int p = s + 2;
            int backtrack = 0;
            if (chained)
            {
                backtrack = p;
                p += 2 + 2 * u16(d, p);
            }
            int inputCount = u16(d, p);
            int input = p + (chained ? 2 : 4);
            if (inputCount == 0 || glyph < 0 || coverageIndex(d, s + u16(d, input), glyph) < 0)
            {
                return -1;
            }
            int lookahead = input + 2 * inputCount;
            int records = chained ? lookahead + 2 + 2 * u16(d, lookahead) : lookahead;
            int recordCount = chained ? u16(d, records) : u16(d, p + 2);
            return applyRule(buffer, lookup, i, s, COVERAGES, backtrack, input + 2, inputCount, lookahead, chained ? records + 2 : records, recordCount, mask);
        }
        if (format != 1 && format != 2 || coverage < 0)
        {
            return -1;
        }
        int kind = format == 1 ? GLYPHS : CLASSES;
        int inputClasses = format == 1 ? 0 : s + u16(d, s + (chained ? 6 : 4));
        int count = s + (format == 1 ? 4 : chained ? 10 : 6);
        int setIndex = format == 1 ? coverage : classOf(d, inputClasses, glyph);
        if (setIndex >= u16(d, count) || u16(d, count + 2 + 2 * setIndex) == 0)
        {
            return -1;
        }
        int set = s + u16(d, count + 2 + 2 * setIndex);
        for (int r = 0; r < u16(d, set); r++)
        {
            int rule = set + u16(d, set + 2 + 2 * r);
            int backtrack = 0, p = rule;
            if (chained)
            {
                backtrack = p;
                p += 2 + 2 * u16(d, p);
            }
            int inputCount = u16(d, p);
            int input = p + (chained ? 2 : 4);
            int lookahead = input + 2 * (inputCount - 1);
            int records = chained ? lookahead + 2 + 2 * u16(d, lookahead) : lookahead;
            int recordCount = chained ? u16(d, records) : u16(d, p + 2);
            int next = applyRule(buffer, lookup, i, s, kind, backtrack, input, inputCount, lookahead, chained ? records + 2 : records, recordCount, mask);
            if (next >= 0)
            {
                return next;
            }
        }
        return -1;
    }

    /// Matches a rule (backtrack, the input after its first glyph, lookahead) at glyph i and
    /// applies its nested lookups. For classes the class definitions of a chained rule are
    /// the subtable's backtrack, input and lookahead ones.
    private int applyRule(GlyphBuffer buffer, int lookup, int i, int s, int kind, int backtrack, int input, int inputCount, int lookahead, int records, int recordCount, int mask)
    {
        byte[] d = getData();
        boolean chained = backtrack != 0;
        int inputClasses = kind != CLASSES ? 0 : s + u16(d, s + (chained ? 6 : 4));
        int[] positions = match(buffer, lookup, i, true, inputCount - 1, kind, s, inputClasses, input, mask);
        if (positions == null)
        {
            return -1;
        }
        if (chained)
        {
            int backClasses = kind != CLASSES ? 0 : s + u16(d, s + 4);
            int aheadClasses = kind != CLASSES ? 0 : s + u16(d, s + 8);
            if (match(buffer, lookup, i, false, u16(d, backtrack), kind, s, backClasses, backtrack + 2, 0) == null
                || match(buffer, lookup, positions[positions.length - 1], true, u16(d, lookahead), kind, s, aheadClasses, lookahead + 2, 0) == null)
            {
                return -1;
            }
        }
        for (int r = 0; r < recordCount; r++)
        {
            int index = u16(d, records + 4 * r);
            if (index >= positions.length)
            {
                continue;
            }
            int at = positions[index];
            int before = buffer.getLength();
            applyAt(lookupOffset(u16(d, records + 4 * r + 2)), buffer, at, mask);
            int delta = buffer.getLength() - before;
            for (int k = 0; k < positions.length; k++)
            {
                if (positions[k] > at)
                {
                    positions[k] = Math.max(at, positions[k] + delta);
                }
            }
        }
        return Math.min(positions[positions.length - 1] + 1, buffer.getLength());
    }

    /// Matches count values (at address values, two bytes each) to the glyphs after (forward)
    /// or before glyph i, passing over the glyphs the lookup ignores; the matched glyphs must
    /// have a bit of mask (0 = any). Returns the positions of glyph i and the matched ones, or
    /// null.
    private int[] match(GlyphBuffer buffer, int lookup, int i, boolean forward, int count, int kind, int s, int classes, int values, int mask)
    {
        byte[] d = getData();
        int[] positions = new int[count + 1];
        positions[0] = i;
        int j = i;
        for (int k = 1; k <= count; k++)
        {
            do
            {
                j += forward ? 1 : -1;
            }
            while (j >= 0 && j < buffer.getLength() && isIgnored(lookup, buffer.getInfos()[j].getGlyph()));
            if (j < 0 || j >= buffer.getLength())
            {
                return null;
            }
            int glyph = buffer.getInfos()[j].getGlyph();
            int value = u16(d, values + 2 * (k - 1));
            boolean matched = glyph >= 0 && (mask == 0 || (buffer.getInfos()[j].getMask() & mask) != 0) && (kind == GLYPHS ? glyph == value
                : kind == CLASSES ? classOf(d, classes, glyph) == value : coverageIndex(d, s + value, glyph) >= 0);
            if (!matched)
            {
                return null;
            }
            positions[k] = j;
        }
        return positions;
    }

    /// Indicates if the lookup flags make the lookup pass over the glyph.
    private boolean isIgnored(int lookup, int glyph)
    {
        byte[] d = getData();
        int flag = u16(d, lookup + 2);
        if (gdef == null || (flag & 0xFF1E) == 0)
        {
            return false;
        }
        int glyphClass = gdef.getGlyphClass(glyph);
        if (glyphClass == 1 && (flag & 2) != 0 || glyphClass == 2 && (flag & 4) != 0)
        {
            return true;
        }
        if (glyphClass != 3)
        {
            return false;
        }
        if ((flag & 0x10) != 0)
        {
            return !gdef.isInMarkSet(u16(d, lookup + 6 + 2 * u16(d, lookup + 4)), glyph);
        }
        return (flag & 8) != 0 || (flag & 0xFF00) != 0 && gdef.getMarkAttachClass(glyph) != flag >>> 8;
    }
}
