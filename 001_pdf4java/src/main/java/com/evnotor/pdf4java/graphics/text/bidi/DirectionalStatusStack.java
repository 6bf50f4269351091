package com.evnotor.pdf4java.graphics.text.bidi;

import java.util.ArrayList;

/// The directional status stack of rules X1-X8.
class DirectionalStatusStack
{
    private final ArrayList<DirectionalStatus> entries = new ArrayList<DirectionalStatus>();

    /// Pushes an entry for the paragraph.
    void push(BidiParagraph para, DirectionalStatus status)
    {
        entries.add(status);
    }

    /// Creates an entry of an embedding or override.
    DirectionalStatus createEntry(int level, OverrideStatus override)
    {
        return new DirectionalStatus(level, override, false);
    }

    /// Creates an entry.
    DirectionalStatus createStatus(int level, OverrideStatus override, boolean isolate)
    {
        return new DirectionalStatus(level, override, isolate);
    }

    /// Returns the top entry.
    DirectionalStatus peek()
    {
        return entries.get(entries.size() - 1);
    }

    /// Removes and returns the top entry.
    DirectionalStatus pop()
    {
        return entries.remove(entries.size() - 1);
    }

    int size()
    {
        return entries.size();
    }
}
