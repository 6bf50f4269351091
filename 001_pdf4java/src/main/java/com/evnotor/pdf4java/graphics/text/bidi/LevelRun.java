package com.evnotor.pdf4java.graphics.text.bidi;

/// A level run: characters of one embedding level, linked to the next run of the paragraph.
/// Its span (start to end, inclusive) also holds the removed characters inside it.
class LevelRun
{
    private final int runNumber;

    private final BidiChar[] paragraphChars;

    private final int start;

    private final int end;

    private final int level;

    private final int length;

    private BidiChar[] chars;

    private int sequenceNumber;

    private LevelRun next;

    private BidiCharType sos;

    private BidiCharType eos;

    /// Creates a run; its sequence number is 0 until it joins an isolating run sequence.
    LevelRun(int runNumber, BidiChar[] paragraphChars, int start, int end, int level, int length)
    {
        this.runNumber = runNumber;
        this.paragraphChars = paragraphChars;
        this.start = start;
        this.end = end;
        this.level = level;
        this.length = length;
    }

    BidiChar[] getParagraphChars()
    {
        return paragraphChars;
    }

    int getStart()
    {
        return start;
    }

    int getEnd()
    {
        return end;
    }

    int getLevel()
    {
        return level;
    }

    int getLength()
    {
        return length;
    }

    BidiChar[] getChars()
    {
        return chars;
    }

    void setChars(BidiChar[] value)
    {
        chars = value;
    }

    /// Returns the number of the isolating run sequence the run belongs to, 0 for none yet.
    int getSequenceNumber()
    {
        return sequenceNumber;
    }

    void setSequenceNumber(int value)
    {
        sequenceNumber = value;
    }

    LevelRun getNext()
    {
        return next;
    }

    void setNext(LevelRun value)
    {
        next = value;
    }

    BidiCharType getSos()
    {
        return sos;
    }

    void setSos(BidiCharType value)
    {
        sos = value;
    }

    BidiCharType getEos()
    {
        return eos;
    }

    void setEos(BidiCharType value)
    {
        eos = value;
    }

    /// Returns the last character of the span that was not removed (the last one if all were).
    BidiChar getLastChar()
    {
        for (int i = end; i > start; i--)
        {
            if (paragraphChars[i].getLevel() != -1)
            {
                return paragraphChars[i];
            }
        }
        return paragraphChars[start];
    }
}
