package com.evnotor.pdf4java.render.font;

/// The kind of outlines a font program has.
public enum FontType
{
    TYPE1,
    TRUETYPE,
    CFF,
    TYPE3
}
