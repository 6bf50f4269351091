package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The glyph positioning table ('GPOS').
public class OtfGposTable extends OtfTable
{
}
