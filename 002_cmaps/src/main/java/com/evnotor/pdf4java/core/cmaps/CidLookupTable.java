package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the codes 0x6000-0x7FFF.
class CidLookupTable
{
    static final int[][] entries = AdobeCmapData.rows("UniJIS-UTF16-H", 0x6000, 0x7FFF,
            AdobeCmapData.end(UnicodeCidTable.entries));
}
