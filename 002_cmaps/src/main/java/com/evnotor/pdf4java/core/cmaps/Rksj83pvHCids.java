package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of 83pv-RKSJ-H.
class Rksj83pvHCids
{
    static final int[] codePoints = AdobeCmapData.values("83pv-RKSJ-H", 0, Rksj83pvHRows.ranges);
}
