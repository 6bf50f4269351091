package com.evnotor.pdf4java.graphics.text.layout.shaping.engine;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;

/// The script-specific part of shaping.
public interface ComplexShaper
{
    /// Reorders the glyphs of the buffer and sets their feature masks; returns true when it
    /// changed the buffer.
    boolean reorder(ShapePlan plan, OtfFont font, GlyphBuffer glyphs);
}
