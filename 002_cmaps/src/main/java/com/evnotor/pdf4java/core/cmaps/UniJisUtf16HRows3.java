package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the codes 0x8000-0xFFFF.
class UniJisUtf16HRows3
{
    static final int[][] entries = AdobeCmapData.rows("UniJIS-UTF16-H", 0x8000, 0xFFFF,
            AdobeCmapData.end(UniJisUtf16HRows1.entries, UniJisUtf16HRows2.entries));
}
