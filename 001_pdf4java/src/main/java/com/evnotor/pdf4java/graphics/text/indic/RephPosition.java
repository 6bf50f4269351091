package com.evnotor.pdf4java.graphics.text.indic;

/// Where the reph goes in the final reordering of a syllable.
public enum RephPosition
{
    AFTER_MAIN,
    BEFORE_SUB,
    AFTER_SUB,
    BEFORE_POST,
    AFTER_POST
}
