package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The glyph definition table ('GDEF').
public class OtfGdefTable extends OtfTable
{
}
