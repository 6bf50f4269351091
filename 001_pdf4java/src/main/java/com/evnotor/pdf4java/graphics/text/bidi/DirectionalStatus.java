package com.evnotor.pdf4java.graphics.text.bidi;

/// An entry of the directional status stack: embedding level, override status and isolate
/// status.
class DirectionalStatus
{
    private final int level;

    private final OverrideStatus override;

    private final boolean isolate;

    DirectionalStatus(int level, OverrideStatus override, boolean isolate)
    {
        this.level = level;
        this.override = override;
        this.isolate = isolate;
    }

    int getLevel()
    {
        return level;
    }

    OverrideStatus getOverride()
    {
        return override;
    }

    boolean isIsolate()
    {
        return isolate;
    }
}
