package com.evnotor.pdf4java.graphics.text.indic;

/// How a script forms the reph.
public enum RephMode
{
    /// Ra + halant.
    IMPLICIT,
    /// Ra + halant + ZWJ.
    EXPLICIT,
    /// A dedicated repha character.
    LOG_REPH_A
}
