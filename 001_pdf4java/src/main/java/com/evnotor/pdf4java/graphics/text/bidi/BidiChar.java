package com.evnotor.pdf4java.graphics.text.bidi;

/// The state of one character of a paragraph in the bidi algorithm.
public class BidiChar
{
    private final int codePoint;

    private final BidiCharType originalType;

    private final int originalLevel;

    private BidiCharType type;

    private int level;

    private boolean number;

    private int index;

    private int reorderedIndex;

    /// Creates the character at a position of the paragraph.
    public BidiChar(int codePoint, BidiCharType type, int index)
    {
        this.codePoint = codePoint;
        this.originalType = type;
        this.type = type;
        this.originalLevel = 0;
        this.number = type == BidiCharType.EUROPEAN_NUMBER || type == BidiCharType.ARABIC_NUMBER;
        this.index = index;
        this.reorderedIndex = index;
    }

    public int getCodePoint()
    {
        return codePoint;
    }

    /// Returns the type from the character table.
    public BidiCharType getOriginalType()
    {
        return originalType;
    }

    /// Returns the resolved type.
    public BidiCharType getType()
    {
        return type;
    }

    public void setType(BidiCharType value)
    {
        type = value;
    }

    /// Returns the embedding level the character started with.
    public int getOriginalLevel()
    {
        return originalLevel;
    }

    /// Returns the embedding level; -1 for a character removed by rule X9.
    public int getLevel()
    {
        return level;
    }

    public void setLevel(int value)
    {
        level = value;
    }

    /// Indicates if the character is treated as a number (EN or AN).
    public boolean isNumber()
    {
        return number;
    }

    public void setNumber(boolean value)
    {
        number = value;
    }

    /// Indicates if the character is LRI, RLI or FSI.
    public boolean isIsolateInitiator()
    {
        return originalType == BidiCharType.LEFT_TO_RIGHT_ISOLATE || originalType == BidiCharType.RIGHT_TO_LEFT_ISOLATE || originalType == BidiCharType.FIRST_STRONG_ISOLATE;
    }

    /// Returns the display position; -1 for a removed character.
    public int getIndex()
    {
        return index;
    }

    public void setIndex(int value)
    {
        index = value;
    }

    public int getReorderedIndex()
    {
        return reorderedIndex;
    }

    public void setReorderedIndex(int value)
    {
        reorderedIndex = value;
    }
}
