package com.evnotor.pdf4java.graphics.text.bidi;

/// A rule applied to one isolating run sequence.
interface BidiRule
{
    /// Applies the rule: 1 when it changed something, -1 to stop, any other value otherwise.
    int apply(RuleContext context);
}
