package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the codes 0x8000-0xFFFF.
class CodeToCidTable
{
    static final int[][] entries = AdobeCmapData.rows("UniJIS-UTF16-H", 0x8000, 0xFFFF,
            AdobeCmapData.end(UnicodeCidTable.entries, CidLookupTable.entries));
}
