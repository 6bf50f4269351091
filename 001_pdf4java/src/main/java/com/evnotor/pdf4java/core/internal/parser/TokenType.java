package com.evnotor.pdf4java.core.internal.parser;

/// The kinds of tokens of PDF syntax.
///
public enum TokenType
{
    /// No token read yet.
    NULL,
    EOF,
    ERROR,
    INTEGER,
    DOUBLE,
    /// A name; the token holds its decoded bytes without the leading slash.
    NAME,
    /// A literal or hex string; the token holds its decoded bytes.
    STRING,
    /// Any other word: operators, true, false, null, R.
    KEYWORD,
    OBJ,
    ENDOBJ,
    STREAM,
    ENDSTREAM,
    XREF,
    TRAILER,
    OPENDICTIONARY,
    CLOSEDICTIONARY,
    OPENARRAY,
    CLOSEARRAY,
    OPENBRACE,
    CLOSEBRACE
}
