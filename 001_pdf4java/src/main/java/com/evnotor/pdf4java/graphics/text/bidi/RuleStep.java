package com.evnotor.pdf4java.graphics.text.bidi;

/// The weak and neutral rules of UAX #9, in the order they run.
public enum RuleStep
{
    W1(0),
    W2(1),
    W3(2),
    W4(3),
    W5(4),
    W6(5),
    W7(6),
    N0(7),
    N1(8),
    N2(9);

    private final int index;

    RuleStep(int index)
    {
        this.index = index;
    }

    /// Returns the row of the rule in the rule table.
    public int getIndex()
    {
        return index;
    }
}
