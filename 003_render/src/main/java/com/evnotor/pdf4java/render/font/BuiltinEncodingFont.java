package com.evnotor.pdf4java.render.font;

/// A font program with an encoding of its own (Type 1, CFF).
public interface BuiltinEncodingFont
{
    /// The glyph name of each code 0..255 (null where none).
    String[] getBuiltinEncoding();
}
