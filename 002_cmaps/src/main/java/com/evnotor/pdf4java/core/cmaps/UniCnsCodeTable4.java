package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of CMapRangeTable5.
class UniCnsCodeTable4
{
    static final int[] values = AdobeCmapData.values("UniCNS-UCS2-H",
            AdobeCmapData.end(CodeMapTable3.entries), CMapRangeTable5.codeRanges);
}
