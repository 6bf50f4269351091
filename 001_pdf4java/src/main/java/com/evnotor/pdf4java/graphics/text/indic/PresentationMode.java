package com.evnotor.pdf4java.graphics.text.indic;

/// Where a script applies the below-base forms.
public enum PresentationMode
{
    PRE_AND_POST,
    POST_ONLY
}
