package com.evnotor.pdf4java.graphics.text.bidi;

/// A link of the list of level runs of an isolating run sequence.
class RunLink
{
    private LevelRun run;

    private RunLink next;

    LevelRun getRun()
    {
        return run;
    }

    void setRun(LevelRun value)
    {
        run = value;
    }

    RunLink getNext()
    {
        return next;
    }

    void setNext(RunLink value)
    {
        next = value;
    }
}
