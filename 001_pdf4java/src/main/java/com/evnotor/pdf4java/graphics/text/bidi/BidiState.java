package com.evnotor.pdf4java.graphics.text.bidi;

/// The last step of the bidi algorithm done on a paragraph.
public enum BidiState
{
    NONE,
    P3_DONE,
    X8_DONE,
    X9_DONE,
    RUNS_DONE,
    X10_DONE,
    W1_DONE,
    W2_DONE,
    W3_DONE,
    W4_DONE,
    W5_DONE,
    W6_DONE,
    W7_DONE,
    N0_DONE,
    N1_DONE,
    N2_DONE,
    I2_DONE,
    L1_DONE,
    L2_DONE
}
