package com.evnotor.pdf4java.graphics.text.bidi;

/// The bidirectional character types of UAX #9; the values are those of
/// java.lang.Character.DIRECTIONALITY_*.
public enum BidiCharType
{
    LEFT_TO_RIGHT(0),
    RIGHT_TO_LEFT(1),
    RIGHT_TO_LEFT_ARABIC(2),
    EUROPEAN_NUMBER(3),
    EUROPEAN_SEPARATOR(4),
    EUROPEAN_TERMINATOR(5),
    ARABIC_NUMBER(6),
    COMMON_SEPARATOR(7),
    NONSPACING_MARK(8),
    BOUNDARY_NEUTRAL(9),
    PARAGRAPH_SEPARATOR(10),
    SEGMENT_SEPARATOR(11),
    WHITESPACE(12),
    OTHER_NEUTRALS(13),
    LEFT_TO_RIGHT_EMBEDDING(14),
    LEFT_TO_RIGHT_OVERRIDE(15),
    RIGHT_TO_LEFT_EMBEDDING(16),
    RIGHT_TO_LEFT_OVERRIDE(17),
    POP_DIRECTIONAL_FORMAT(18),
    LEFT_TO_RIGHT_ISOLATE(19),
    RIGHT_TO_LEFT_ISOLATE(20),
    FIRST_STRONG_ISOLATE(21),
    POP_DIRECTIONAL_ISOLATE(22),
    /// No type (an undefined code point).
    NONE(31);

    private final int value;

    BidiCharType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /// Returns the type with the given value, NONE for any other value.
    public static BidiCharType fromValue(int value)
    {
        for (BidiCharType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return NONE;
    }
}
