package com.evnotor.pdf4java.graphics.text.bidi;

import java.util.ArrayList;

import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.ARABIC_NUMBER;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.COMMON_SEPARATOR;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.EUROPEAN_NUMBER;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.EUROPEAN_SEPARATOR;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.EUROPEAN_TERMINATOR;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.LEFT_TO_RIGHT;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.NONSPACING_MARK;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.OTHER_NEUTRALS;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.POP_DIRECTIONAL_ISOLATE;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.RIGHT_TO_LEFT;
import static com.evnotor.pdf4java.graphics.text.bidi.BidiCharType.RIGHT_TO_LEFT_ARABIC;

/// The weak (W1-W7) and neutral (N0-N2) rules of UAX #9 over one isolating run sequence.
/// Removed characters (level -1) stay in the sequence and are skipped.
class BidiRules
{
    private BidiRules()
    {
    }

    /// Indicates if the rules pass over a character: removed, or a joiner kept for shaping.
    private static boolean skipped(BidiChar c)
    {
        return c.getLevel() == -1 || c.getType() == BidiCharType.BOUNDARY_NEUTRAL;
    }

    /// Returns the index of the next character after i that is not skipped, or -1.
    private static int next(RuleContext context, int i)
    {
        do
        {
            i++;
        }
        while (i < context.getLength() && skipped(context.getChars()[i]));
        return i < context.getLength() ? i : -1;
    }

    /// Returns the index of the character before i that is not skipped, or -1.
    private static int previous(RuleContext context, int i)
    {
        do
        {
            i--;
        }
        while (i >= 0 && skipped(context.getChars()[i]));
        return i;
    }

    /// Sets the type of a character; the number flag follows it (EN and AN are numbers).
    private static int setType(BidiChar c, BidiCharType type)
    {
        if (c.getType() == type)
        {
            return 0;
        }
        c.setType(type);
        c.setNumber(type == EUROPEAN_NUMBER || type == ARABIC_NUMBER);
        return 1;
    }

    private static BidiCharType typeAt(RuleContext context, int i)
    {
        return context.getChars()[i].getType();
    }

    /// Returns the first strong type (L, R or AL) before i, or sos.
    private static BidiCharType strongBefore(RuleContext context, int i, boolean numbersAsR)
    {
        for (int j = previous(context, i); j >= 0; j = previous(context, j))
        {
            BidiCharType t = typeAt(context, j);
            if (t == LEFT_TO_RIGHT || t == RIGHT_TO_LEFT || t == RIGHT_TO_LEFT_ARABIC)
            {
                return t;
            }
            if (numbersAsR && (t == EUROPEAN_NUMBER || t == ARABIC_NUMBER))
            {
                return RIGHT_TO_LEFT;
            }
        }
        return context.getSos();
    }

    /// The direction of the embedding level: L for even, R for odd.
    private static BidiCharType embedding(RuleContext context)
    {
        return context.getLevel() % 2 == 0 ? LEFT_TO_RIGHT : RIGHT_TO_LEFT;
    }

    /// W1: a non-spacing mark takes the type of the character before it.
    static class ResolveCombiningMarks implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (typeAt(context, i) == NONSPACING_MARK)
                {
                    int p = previous(context, i);
                    BidiCharType t = p < 0 ? context.getSos() : typeAt(context, p);
                    boolean isolate = p >= 0 && (context.getChars()[p].isIsolateInitiator() || context.getChars()[p].getOriginalType() == POP_DIRECTIONAL_ISOLATE);
                    changed |= setType(context.getChars()[i], isolate ? OTHER_NEUTRALS : t);
                }
            }
            return changed;
        }
    }

    /// W2: a European number after an Arabic letter becomes an Arabic number.
    static class ResolveEuropeanNumbers implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (typeAt(context, i) == EUROPEAN_NUMBER && strongBefore(context, i, false) == RIGHT_TO_LEFT_ARABIC)
                {
                    changed |= setType(context.getChars()[i], ARABIC_NUMBER);
                }
            }
            return changed;
        }
    }

    /// W3: AL becomes R.
    static class ResolveAL implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (typeAt(context, i) == RIGHT_TO_LEFT_ARABIC)
                {
                    changed |= setType(context.getChars()[i], RIGHT_TO_LEFT);
                }
            }
            return changed;
        }
    }

    /// W4: a single separator between two numbers of the same kind takes their type.
    static class ResolveSeparators implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                BidiCharType t = typeAt(context, i);
                int p = previous(context, i), n = next(context, i);
                if ((t != EUROPEAN_SEPARATOR && t != COMMON_SEPARATOR) || p < 0 || n < 0 || typeAt(context, p) != typeAt(context, n))
                {
                    continue;
                }
                BidiCharType around = typeAt(context, p);
                if (around == EUROPEAN_NUMBER || around == ARABIC_NUMBER && t == COMMON_SEPARATOR)
                {
                    changed |= setType(context.getChars()[i], around);
                }
            }
            return changed;
        }
    }

    /// W5: terminators next to European numbers become European numbers.
    static class ResolveTerminators implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (typeAt(context, i) != EUROPEAN_TERMINATOR)
                {
                    continue;
                }
                // the run of terminators from i, then the characters on both sides of it
                int end = i;
                while (next(context, end) >= 0 && typeAt(context, next(context, end)) == EUROPEAN_TERMINATOR)
                {
                    end = next(context, end);
                }
                int p = previous(context, i), n = next(context, end);
                if (p >= 0 && typeAt(context, p) == EUROPEAN_NUMBER || n >= 0 && typeAt(context, n) == EUROPEAN_NUMBER)
                {
                    for (int j = i; j >= 0 && j <= end; j = next(context, j))
                    {
                        changed |= setType(context.getChars()[j], EUROPEAN_NUMBER);
                    }
                }
                i = end;
            }
            return changed;
        }
    }

    /// W6: the remaining separators and terminators become other neutrals.
    static class ResolveESCSET implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                BidiCharType t = typeAt(context, i);
                if (t == EUROPEAN_SEPARATOR || t == EUROPEAN_TERMINATOR || t == COMMON_SEPARATOR)
                {
                    changed |= setType(context.getChars()[i], OTHER_NEUTRALS);
                }
            }
            return changed;
        }
    }

    /// W7: a European number after L (or sos L) becomes L.
    static class ResolveEN implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (typeAt(context, i) == EUROPEAN_NUMBER && strongBefore(context, i, false) == LEFT_TO_RIGHT)
                {
                    changed |= setType(context.getChars()[i], LEFT_TO_RIGHT);
                }
            }
            return changed;
        }
    }

    /// N0: paired brackets take the embedding direction or the direction of their context.
    static class ResolvePairedBrackets implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            // BD16: pairs of brackets with type ON, in the order of their opening brackets
            ArrayList<int[]> pairs = new ArrayList<>();
            ArrayList<Integer> openers = new ArrayList<>();
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                BidiChar c = context.getChars()[i];
                int bracket = BidiCharTable.lookup(c.getCodePoint()) & (BidiCharTable.OPEN | BidiCharTable.CLOSE);
                if (c.getType() != OTHER_NEUTRALS || bracket == 0)
                {
                    continue;
                }
                if (bracket == BidiCharTable.OPEN)
                {
                    if (openers.size() == 63)
                    {
                        break;
                    }
                    openers.add(i);
                    continue;
                }
                int closing = BidiCharTable.canonicalBracket(c.getCodePoint());
                for (int k = openers.size() - 1; k >= 0; k--)
                {
                    int opening = context.getChars()[openers.get(k)].getCodePoint();
                    if (BidiCharTable.canonicalBracket(BidiCharTable.mirror(opening)) == closing)
                    {
                        pairs.add(new int[] { openers.get(k), i });
                        openers.subList(k, openers.size()).clear();
                        break;
                    }
                }
            }
            pairs.sort((a, b) -> Integer.compare(a[0], b[0]));
            int changed = 0;
            BidiCharType e = embedding(context);
            for (int[] pair : pairs)
            {
                BidiCharType found = null;
                for (int j = next(context, pair[0]); j >= 0 && j < pair[1]; j = next(context, j))
                {
                    BidiCharType t = strong(typeAt(context, j));
                    if (t == e)
                    {
                        found = e;
                        break;
                    }
                    found = t != null ? t : found;
                }
                if (found == null)
                {
                    continue;
                }
                BidiCharType type = found == e || strong(strongBefore(context, pair[0], true)) == found ? found : e;
                for (int end : pair)
                {
                    changed |= setType(context.getChars()[end], type);
                    // marks after a bracket follow it
                    for (int j = next(context, end); j >= 0 && context.getChars()[j].getOriginalType() == NONSPACING_MARK; j = next(context, j))
                    {
                        changed |= setType(context.getChars()[j], type);
                    }
                }
            }
            return changed;
        }

        /// Returns L for L, R for R, AL, EN and AN, null otherwise.
        private static BidiCharType strong(BidiCharType t)
        {
            return t == LEFT_TO_RIGHT ? t : t == RIGHT_TO_LEFT || t == RIGHT_TO_LEFT_ARABIC || t == EUROPEAN_NUMBER || t == ARABIC_NUMBER ? RIGHT_TO_LEFT : null;
        }
    }

    /// N1: neutrals between two characters of one direction take that direction.
    static class ResolveNeutralsByContext implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (!BidiAlgorithm.isNeutral(typeAt(context, i)))
                {
                    continue;
                }
                int end = i;
                while (next(context, end) >= 0 && BidiAlgorithm.isNeutral(typeAt(context, next(context, end))))
                {
                    end = next(context, end);
                }
                int n = next(context, end);
                BidiCharType before = BidiAlgorithm.isLtrBefore(context.getChars(), 0, i, context.getSos()) ? LEFT_TO_RIGHT : RIGHT_TO_LEFT;
                BidiCharType after = n < 0 ? context.getEos() : typeAt(context, n) == LEFT_TO_RIGHT ? LEFT_TO_RIGHT : RIGHT_TO_LEFT;
                if (before == after)
                {
                    for (int j = i; j >= 0 && j <= end; j = next(context, j))
                    {
                        changed |= setType(context.getChars()[j], before);
                    }
                }
                i = end;
            }
            return changed;
        }
    }

    /// N2: the remaining neutrals take the embedding direction.
    static class ResolveNeutralsByLevel implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            int changed = 0;
            for (int i = next(context, -1); i >= 0; i = next(context, i))
            {
                if (BidiAlgorithm.isNeutral(typeAt(context, i)))
                {
                    changed |= setType(context.getChars()[i], embedding(context));
                }
            }
            return changed;
        }
    }

    /// The placeholder at the end of the rule table; it changes nothing.
    static class Dummy implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            return 0;
        }
    }
}
