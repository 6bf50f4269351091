package com.evnotor.pdf4java.core.cmaps;

/// UniJIS-UTF16-H rows of the codes 0x6000-0x7FFF.
class UniJisUtf16HRows2
{
    static final int[][] entries = AdobeCmapData.rows("UniJIS-UTF16-H", 0x6000, 0x7FFF,
            AdobeCmapData.end(UniJisUtf16HRows1.entries));
}
