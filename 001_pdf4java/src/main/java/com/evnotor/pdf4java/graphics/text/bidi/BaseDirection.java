package com.evnotor.pdf4java.graphics.text.bidi;

/// The base direction of a paragraph; AUTO takes it from the first strong character.
public enum BaseDirection
{
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    AUTO
}
