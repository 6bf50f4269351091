package com.evnotor.pdf4java.content.visualobjects;

/// The kinds of visual objects.
public enum PDFVisualObjectType
{
    PATH,
    TEXT,
    IMAGE,
    SHADING,
    FORM_XOBJECT
}
