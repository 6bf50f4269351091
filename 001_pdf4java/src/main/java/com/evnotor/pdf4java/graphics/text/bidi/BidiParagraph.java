package com.evnotor.pdf4java.graphics.text.bidi;

/// A paragraph given to the bidi algorithm, with its characters and the state of the
/// algorithm's steps.
public class BidiParagraph
{
    private final BidiChar[] chars;

    private final BaseDirection baseDirection;

    private int paragraphLevel;

    private int maxDepth = 125;

    private int modified;

    private BidiState state = BidiState.NONE;

    private LevelRun firstRun;

    private LevelRun lastRun;

    private IsolatingRunSequence firstSequence;

    private IsolatingRunSequence lastSequence;

    /// Creates a paragraph of the code points, with their types from the character table.
    public BidiParagraph(int[] codePoints, BaseDirection baseDirection)
    {
        this.baseDirection = baseDirection;
        chars = new BidiChar[codePoints.length];
        for (int i = 0; i < codePoints.length; i++)
        {
            chars[i] = new BidiChar(codePoints[i], BidiCharType.fromValue(BidiCharTable.lookup(codePoints[i]) & 0x1F), i);
        }
    }

    public BidiChar[] getChars()
    {
        return chars;
    }

    public int getLength()
    {
        return chars.length;
    }

    public BaseDirection getBaseDirection()
    {
        return baseDirection;
    }

    /// Returns the paragraph embedding level (0 left to right, 1 right to left).
    public int getParagraphLevel()
    {
        return paragraphLevel;
    }

    public void setParagraphLevel(int value)
    {
        paragraphLevel = value;
    }

    /// Returns the highest embedding level allowed.
    public int getMaxDepth()
    {
        return maxDepth;
    }

    public void setMaxDepth(int value)
    {
        maxDepth = value;
    }

    /// Returns 1 when the last step changed the paragraph, 0 otherwise.
    public int getModified()
    {
        return modified;
    }

    public void setModified(int value)
    {
        modified = value;
    }

    /// Returns the last step done.
    public BidiState getState()
    {
        return state;
    }

    public void setState(BidiState value)
    {
        state = value;
    }

    LevelRun getFirstRun()
    {
        return firstRun;
    }

    void setFirstRun(LevelRun value)
    {
        firstRun = value;
    }

    LevelRun getLastRun()
    {
        return lastRun;
    }

    void setLastRun(LevelRun value)
    {
        lastRun = value;
    }

    IsolatingRunSequence getFirstSequence()
    {
        return firstSequence;
    }

    void setFirstSequence(IsolatingRunSequence value)
    {
        firstSequence = value;
    }

    IsolatingRunSequence getLastSequence()
    {
        return lastSequence;
    }

    void setLastSequence(IsolatingRunSequence value)
    {
        lastSequence = value;
    }
}
