package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

/// The maximum profile table ('maxp').
public class OtfMaxpTable extends OtfTable
{
}
