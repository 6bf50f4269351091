package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the 4-byte codes (surrogate pairs).
class CMapRangeTable3
{
    static final int[][] rangeTable = AdobeCmapData.rows("UniJIS-UTF16-H", 0x10000, 0xFFFFFFFF,
            AdobeCmapData.end(UnicodeCidTable.entries, CidLookupTable.entries, CodeToCidTable.entries));
}
