package com.evnotor.pdf4java.graphics.text.bidi;

/// A row of the rule table: the rule, its name, its UAX #9 code and a description.
class RuleEntry
{
    private final BidiRule rule;

    private final String name;

    private final String code;

    private final String description;

    RuleEntry(BidiRule rule, String name, String code, String description)
    {
        this.rule = rule;
        this.name = name;
        this.code = code;
        this.description = description;
    }

    BidiRule getRule()
    {
        return rule;
    }
}
