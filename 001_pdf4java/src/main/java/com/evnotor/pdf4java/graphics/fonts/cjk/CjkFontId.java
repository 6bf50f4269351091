package com.evnotor.pdf4java.graphics.fonts.cjk;

/// The CJK fonts that PDF viewers supply without embedding.
public enum CjkFontId
{
    /// Korean.
    HANYANGSYSTEMSGOTHICMEDIUM,
    /// Simplified Chinese.
    SINOTYPESONGLIGHT,
    /// Japanese.
    KOZMINPROVIREGULAR
}
