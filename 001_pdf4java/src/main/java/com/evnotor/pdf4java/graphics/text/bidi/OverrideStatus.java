package com.evnotor.pdf4java.graphics.text.bidi;

/// The directional override status of an entry of the directional status stack.
public enum OverrideStatus
{
    NEUTRAL,
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
