package com.evnotor.pdf4java.graphics;

/// The rule that decides which areas a path fills.
public enum PDFFillMode
{
    NON_ZERO_WINDING, EVEN_ODD
}
