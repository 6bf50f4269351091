package com.evnotor.pdf4java.internal.contentstream;

/// Integer arithmetic for 8-bit samples.
public class IntMath
{
    /// `value` (0..255) scaled to `range`: value * range / 255, rounded.
    public static int scale(int value, int range)
    {
        return (int)Math.round(value * (double)range / 255);
    }
}
