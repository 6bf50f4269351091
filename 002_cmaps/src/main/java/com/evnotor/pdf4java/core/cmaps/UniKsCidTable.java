package com.evnotor.pdf4java.core.cmaps;

/// The CIDs of the type-2 rows of UniKS-UTF16-H.
class UniKsCidTable
{
    static final int[] cids = AdobeCmapData.values("UniKS-UTF16-H", 0, CodeRangeTable3.ranges,
            CMapCodeTable4.entries, CodeRangeTable2.entries, CMapTable2.mappings);
}
