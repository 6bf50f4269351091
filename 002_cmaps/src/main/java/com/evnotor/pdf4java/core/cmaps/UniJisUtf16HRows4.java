package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the 4-byte codes (surrogate pairs).
class UniJisUtf16HRows4
{
    static final int[][] rangeTable = AdobeCmapData.rows("UniJIS-UTF16-H", 0x10000, 0xFFFFFFFF,
            AdobeCmapData.end(UniJisUtf16HRows1.entries, UniJisUtf16HRows2.entries, UniJisUtf16HRows3.entries));
}
