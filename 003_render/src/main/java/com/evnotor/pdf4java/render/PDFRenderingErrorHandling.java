package com.evnotor.pdf4java.render;

/// What a render does with a faulty page. THROW_EXCEPTION throws on invalid content and records
/// missing or broken objects; THROW_EXCEPTION_FOR_ANY_ERRORS throws on both. The IGNORE modes record
/// the error and stop the faulty content stream; the ..._AND_CONTINUE ones go on with the next
/// operator. IGNORE_ALL_ERRORS also stops on missing or broken objects.
public enum PDFRenderingErrorHandling
{
    THROW_EXCEPTION,
    THROW_EXCEPTION_FOR_ANY_ERRORS,
    IGNORE_PAGE_CONTENT_ERRORS,
    IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE,
    IGNORE_ALL_ERRORS,
    IGNORE_ALL_ERRORS_AND_CONTINUE
}
