package com.evnotor.pdf4java.graphics.text.layout.shaping;

/// The scripts the shaping engine tells apart.
public enum Script
{
    INVALID,
    DEVANAGARI,
    BENGALI,
    GURMUKHI,
    GUJARATI,
    ORIYA,
    TAMIL,
    TELUGU,
    KANNADA,
    MALAYALAM
}
