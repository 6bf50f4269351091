package com.evnotor.pdf4java.graphics.text.bidi;

/// The weak (W1-W7) and neutral (N0-N2) rules of UAX #9 over one isolating run sequence.
/// Removed characters (level -1) stay in the sequence and are skipped.
class BidiRules
{
    private BidiRules()
    {
    }

    /// W1: a non-spacing mark takes the type of the character before it.
    static class ResolveCombiningMarks implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W2: a European number after an Arabic letter becomes an Arabic number.
    static class ResolveEuropeanNumbers implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W3: AL becomes R.
    static class ResolveAL implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W4: a single separator between two numbers of the same kind takes their type.
    static class ResolveSeparators implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W5: terminators next to European numbers become European numbers.
    static class ResolveTerminators implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W6: the remaining separators and terminators become other neutrals.
    static class ResolveESCSET implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// W7: a European number after L (or sos L) becomes L.
    static class ResolveEN implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// N0: paired brackets take the embedding direction or the direction of their context.
    static class ResolvePairedBrackets implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// N1: neutrals between two characters of one direction take that direction.
    static class ResolveNeutralsByContext implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
        }
    }

    /// N2: the remaining neutrals take the embedding direction.
    static class ResolveNeutralsByLevel implements BidiRule
    {
        @Override
        public int apply(RuleContext context)
        {
            throw new UnsupportedOperationException("gap: fonts");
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
