package com.evnotor.pdf4java.render;

/// The kinds of problem a render records without stopping.
public enum PDFRenderingErrorType
{
    INVALID_PAGE_CONTENT_OPERATOR,
    TOO_MANY_GRAPHICS_STATE_RESTORES,
    INVALID_OBJECT_TYPE,
    MISSING_IMAGE_DATA,
    MISSING_OBJECT,
    GENERIC_ERROR
}
