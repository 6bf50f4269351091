package com.evnotor.pdf4java.graphics.optionalcontent;

/// When the content of an optional content group is shown on screen.
public enum PDFOptionalContentGroupVisibilityState
{
    VISIBLE_WHEN_ON, NEVER_VISIBLE
}
