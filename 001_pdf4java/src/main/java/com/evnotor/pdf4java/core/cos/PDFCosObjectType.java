package com.evnotor.pdf4java.core.cos;

/// The kinds of COS objects.
///
public enum PDFCosObjectType
{
    /// A standalone (indirect) object: dictionary container or stream.
    COS,
    DICTIONARY,
    ARRAY,
    INDIRECTREFERENCE,
    NUMBER,
    STRING,
    NAME,
    BOOLEAN,
    NULL
}
