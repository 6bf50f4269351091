package com.evnotor.pdf4java.graphics.text.bidi;

/// An isolating run sequence: level runs joined across isolates, linked to the next sequence
/// of the paragraph.
class IsolatingRunSequence
{
    private final int sequenceNumber;

    private RunLink firstLink;

    private RunLink lastLink;

    private IsolatingRunSequence next;

    private BidiChar[] chars;

    private int length;

    private BidiCharType sos;

    private BidiCharType eos;

    /// Creates a sequence that starts with the given run.
    IsolatingRunSequence(int sequenceNumber, LevelRun firstRun)
    {
        this.sequenceNumber = sequenceNumber;
        RunLink link = new RunLink();
        link.setRun(firstRun);
        firstLink = link;
        lastLink = link;
    }

    /// Returns the embedding level of the sequence (that of its first run).
    int getLevel()
    {
        return firstLink.getRun().getLevel();
    }

    RunLink getFirstLink()
    {
        return firstLink;
    }

    void setFirstLink(RunLink value)
    {
        firstLink = value;
    }

    RunLink getLastLink()
    {
        return lastLink;
    }

    void setLastLink(RunLink value)
    {
        lastLink = value;
    }

    IsolatingRunSequence getNext()
    {
        return next;
    }

    void setNext(IsolatingRunSequence value)
    {
        next = value;
    }

    BidiChar[] getChars()
    {
        return chars;
    }

    void setChars(BidiChar[] value)
    {
        chars = value;
    }

    int getLength()
    {
        return length;
    }

    void setLength(int value)
    {
        length = value;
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
}
